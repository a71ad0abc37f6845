package zml.lib.exception;

/**
 * Thrown when the input data cannot be used; the kind carries the error code.
 */
public class InputDataException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public enum InputDataExceptions {
		INPUT_DATA_INVALID(2929);

		private final int errorCode;

		InputDataExceptions(int errorCode) {
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
			return errorCode;
		}
	}

	public InputDataException(InputDataExceptions kind, String message) {
		super(kind.getErrorCode(), message);
	}
}
