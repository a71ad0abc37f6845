package zml.lib.loganalytics.templategeneration;

import java.util.ArrayList;

/**
 * Turns a log line into tokens. It splits on whitespace, then breaks up tokens that mix special
 * characters with letters or digits.
 */
public class Preprocess {

	/**
	 * These counts describe only the token passed to the latest updateAlphaNumericCounts call.
	 * Every is* predicate reads them, so the counts must be updated for the same token first.
	 */
	private int alphaCount = 0;
	private int numericCount = 0;
	private int specialCharCount = 0;

	/**
	 * splits log messages based on space.
	 * 
	 * @param tokens
	 *            tokens of a log.
	 * @return split tokens of log.
	 */
	protected String[] getTokensSpiltBasedOnSpace(String tokens) {
		// "\\s+" merges runs of whitespace. A leading space still yields an empty first token,
		// while String.split drops trailing empty tokens.
		return tokens.split("\\s+");
	}

	/**
	 * Group Alphabets/Numerics/Special chasracters in chars of a token and
	 * stores their counts.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 */
	protected void updateAlphaNumericCounts(char[] charArrayOfToken) {
		int specialCharCount = 0;
		int alphaCount = 0;
		int numericCount = 0;

		// Each character falls into exactly one group, so the three counts sum to the token
		// length. Character.isLetter and isDigit also accept non-ASCII letters and digits.
		for (char eachChar : charArrayOfToken) {

			if (Character.isLetter(eachChar)) // checking for alphabets (a,
												// b, c d)
			{
				alphaCount++;
			} else if (Character.isDigit(eachChar)) // checking for numerics
														// (1, 2, 3)
			{
				numericCount++;
			} else if ((!Character.isDigit(eachChar) && !Character.isLetter(eachChar))) {
				specialCharCount++;
			} else {
				break;
			}
		}

		// Counting in locals and assigning at the end replaces the previous token's counts rather
		// than adding to them.
		this.alphaCount = alphaCount;
		this.numericCount = numericCount;
		this.specialCharCount = specialCharCount;
	}

	/**
	 * returns true if the token is alphabetical.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 * @return true if the token is alphabetical.
	 */
	protected boolean isAlpha(char[] charArrayOfToken) {
		// An empty token has all counts at zero and is therefore classed as alpha.
		return (alphaCount == charArrayOfToken.length);
	}

	/**
	 * returns true if the token consists of alphabets with special characters.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 * @return true if the token is alphabetical with special characters.
	 */
	protected boolean isAlphaWithSpecialCharacters(char[] charArrayOfToken) {
		return (((alphaCount + specialCharCount) == charArrayOfToken.length)
				&& (specialCharCount > 0 && alphaCount > 0));
	}

	/**
	 * returns true if the token is numeric.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 * @return true if the token is numeric.
	 */
	protected boolean isNumeric(char[] charArrayOfToken) {
		return (numericCount == charArrayOfToken.length);
	}

	/**
	 * returns true if the token consists of numerics with special characters.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 * @return true if the token is numeric with special characters
	 */
	protected boolean isNumericWithSpecialCharacters(char[] charArrayOfToken) {
		return (((numericCount + specialCharCount) == charArrayOfToken.length)
				&& (specialCharCount > 0 && numericCount > 0));
	}

	/**
	 * returns true if the token is alphanumeric.
	 * 
	 * @param charArrayToken
	 *            Chars of a token
	 * @return true if the token is alphanumeric.
	 */
	protected boolean isAlphaNumeric(char[] charArrayToken) {
		return ((alphaCount + numericCount) == charArrayToken.length && (alphaCount > 0 && numericCount > 0));
	}

	/**
	 * returns true if the token consists of alphanumerics with special
	 * characters.
	 * 
	 * @param charArrayToken
	 *            Chars of a token.
	 * @return true if the token is alphanumeric with special characters
	 */
	protected boolean isALphaNumericWithSpecialCharacters(char[] charArrayToken) {
		return (((alphaCount + numericCount + specialCharCount) == charArrayToken.length)
				&& (alphaCount > 0 && numericCount > 0 && specialCharCount > 0));
	}

	/**
	 * returns true if the token consists only of special characters.
	 * 
	 * @param charArrayOfToken
	 *            Chars of a token
	 * @return true if the token consists only of special characters.
	 */
	protected boolean isSpecialCharacters(char[] charArrayOfToken) {
		return (specialCharCount == charArrayOfToken.length);
	}

	/**
	 * preprocess log message to token array.
	 * 
	 * @param logMessage
	 *            log message.
	 * @return processed token.
	 */
	protected String[] getTokens(String logMessage) {
		// splits content into token based on space.
		String[] tokens = getTokensSpiltBasedOnSpace(logMessage);
		ArrayList<String> processedTokens = new ArrayList<>();
		ArrayList<String> splitTokens;
		char[] charArrayOfToken;

		// iterate for each token.
		for (String eachToken : tokens) {

			charArrayOfToken = eachToken.toCharArray();
			updateAlphaNumericCounts(charArrayOfToken);

			// Tokens of a single kind, and tokens mixing only letters with digits, are kept whole.
			// Only tokens with special characters alongside letters or digits reach the split
			// branches. Every combination of the three groups matches one branch, so no token is
			// dropped.
			if (isAlpha(charArrayOfToken) || isNumeric(charArrayOfToken) || isSpecialCharacters(charArrayOfToken)
					|| isAlphaNumeric(charArrayOfToken)) {
				processedTokens.add(eachToken);
			} else if (isNumericWithSpecialCharacters(charArrayOfToken)) {
				// Example: "12.5%" becomes [12.5, %] and "10:20" becomes [10, :, 20].
				splitTokens = splitNumerics(eachToken);
				for (String eachSplitToken : splitTokens) {
					processedTokens.add(eachSplitToken);
				}
			} else if (isAlphaWithSpecialCharacters(charArrayOfToken)) {
				splitTokens = splitAlpha(eachToken);
				for (String eachSplitToken : splitTokens) {
					processedTokens.add(eachSplitToken);
				}
			} else if (isALphaNumericWithSpecialCharacters(charArrayOfToken)) {
				splitTokens = splitAlphaNumerics(eachToken);
				for (String eachSplitToken : splitTokens) {
					processedTokens.add(eachSplitToken);
				}
			}
		}

		// convert token list to token array.
		return processedTokens.toArray(new String[processedTokens.size()]);
	}

	/**
	 * split numeric token to token array.
	 * 
	 * @param token
	 *            numeric token.
	 * @return splited tokens.
	 */
	protected ArrayList<String> splitNumerics(String token) {
		char[] charArrayOfToken = token.toCharArray();
		int lengthOfToken = charArrayOfToken.length;
		ArrayList<String> splitTokens = new ArrayList<>();
		int startIndex = 0;
		int specialCharCount = 0;
		for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {

			// Dots are passed over like digits, so decimals stay whole. A token whose only special
			// characters are dots, such as "1.5", comes back unsplit.
			if ((charArrayOfToken[eachChar] == '.') || (Character.isDigit(charArrayOfToken[eachChar]))
					|| (Character.isLetter(charArrayOfToken[eachChar]))) {
				continue;
			} else {
				if ((startIndex != eachChar)) {
					splitTokens.add(token.substring(startIndex, eachChar));
				}
				startIndex = eachChar;

				specialCharCount = startIndex;

				// Consumes the whole run of special characters, dots included, so consecutive
				// specials become one token.
				for (int i = startIndex; (i < lengthOfToken)
						&& !(Character.isDigit(charArrayOfToken[i])) && !(Character.isLetter(charArrayOfToken[i])); i++,
						specialCharCount++)
					;

				splitTokens.add(token.substring(startIndex, specialCharCount));
				startIndex = specialCharCount;
				// eachChar lands on the first character after the run, and the loop increment then
				// passes it. That only ever skips a letter or digit.
				eachChar = startIndex;
			}
		}

		// If startIndex is still 0, no split happened and the token is returned whole.
		if (startIndex == 0) {
			splitTokens.add(token);
		} else if (specialCharCount != lengthOfToken) {
			splitTokens.add(token.substring(specialCharCount, lengthOfToken));
		}

		return splitTokens;
	}

	/**
	 * split alphabetical tokens to token array.
	 * 
	 * @param token
	 *            alpha token.
	 * @return splited tokens.
	 */
	protected ArrayList<String> splitAlpha(String token) {
		char[] charArrayOfToken = token.toCharArray();
		int lengthOfToken = charArrayOfToken.length;
		ArrayList<String> splitTokens = new ArrayList<>();
		int startIndex = 0;
		int specialCharCount = 0;
		for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {
			// Only '=' splits an alpha token, and other special characters stay attached. A '=' in
			// the last position is left in place. Example: "key=value" becomes [key, =, value].
			if (eachChar != lengthOfToken - 1 && charArrayOfToken[eachChar] == '=') {
				if (startIndex != eachChar) {
					splitTokens.add(token.substring(startIndex, eachChar));
				}
				startIndex = eachChar;

				specialCharCount = startIndex;
				// Repeated '=' signs stay together, so "a==b" gives [a, ==, b].
				for (int i = startIndex; (i < lengthOfToken) && (charArrayOfToken[i] == '='); i++, specialCharCount++)
					;

				splitTokens.add(token.substring(startIndex, specialCharCount));
				startIndex = specialCharCount;
				eachChar = startIndex;
			}
		}

		if (startIndex == 0) {
			splitTokens.add(token);
		} else if (specialCharCount != lengthOfToken) {
			splitTokens.add(token.substring(specialCharCount, lengthOfToken));
		}

		return splitTokens;
	}

	/**
	 * split alpha-numeric tokens to token array.
	 * 
	 * @param token
	 *            alpha-numeric token.
	 * @return splited tokens.
	 */
	protected ArrayList<String> splitAlphaNumerics(String token) {
		char[] charArrayOfToken = token.toCharArray();
		int lengthOfToken = charArrayOfToken.length;
		ArrayList<String> splitTokens = new ArrayList<>();
		int startIndex = 0;
		int specialCharCount = 0;
		for (int eachChar = 0; eachChar < lengthOfToken; eachChar++) {

			// A character stays in the current piece if it is a letter or digit, the last
			// character, a '.' between two digits, or a parenthesis. Anything else starts a split,
			// so "v1.2" stays whole and a trailing special never splits.
			if ((Character.isDigit(charArrayOfToken[eachChar]) || Character.isLetter(charArrayOfToken[eachChar]))
					|| eachChar == lengthOfToken - 1 || (charArrayOfToken[eachChar] == '.') && !(eachChar == lengthOfToken - 1)
					&& eachChar > 0
					&& Character.isDigit(charArrayOfToken[eachChar + 1]) && Character.isDigit(charArrayOfToken[eachChar - 1])
					|| (charArrayOfToken[eachChar] == '(') || (charArrayOfToken[eachChar] == ')'))
				;

			else {
				if (startIndex != eachChar) {
					splitTokens.add(token.substring(startIndex, eachChar));
				}
				startIndex = eachChar;

				specialCharCount = startIndex;
				for (int i = startIndex; (i < lengthOfToken) && !(Character.isDigit(charArrayOfToken[i]))
						&& !(Character.isLetter(charArrayOfToken[i])); i++) {

					// A '-' directly before a digit is not counted into the special run, so it
					// stays with the number that follows. Example: "a1=-5" becomes [a1, =, -5].
					if (!(i == lengthOfToken - 1) && (charArrayOfToken[i] == '-')
							&& Character.isDigit(charArrayOfToken[i + 1])) {
						;
					} else {
						specialCharCount++;
					}
				}
				// A run made only of such a '-' is empty and adds no token.
				if (startIndex != specialCharCount) {
					splitTokens.add(token.substring(startIndex, specialCharCount));
				}
				startIndex = specialCharCount;
				eachChar = startIndex;
			}
		}

		// If startIndex is still 0, no split happened. Otherwise any remainder after the last run
		// is added.
		if (startIndex == 0) {
			splitTokens.add(token);
		} else if (specialCharCount != lengthOfToken) {
			splitTokens.add(token.substring(specialCharCount, lengthOfToken));
		}
		return splitTokens;
	}

}
