package zml.lib.utils.common;

import java.util.HashMap;

/**
 * Sums and the mode of double arrays.
 */
public class MathUtils {

	public static double sum(double[] values) {
		double sum = 0;
		for (double value : values)
			sum += value;
		return sum;
	}

	public static double absoluteSum(double[] values) {
		double sum = 0;
		for (double value : values)
			sum += Math.abs(value);
		return sum;
	}

	/**
	 * The most frequent value; on a tie, the one that reached that count first.
	 */
	public static double mode(double[] values) {
		HashMap<Double, Integer> counts = new HashMap<>();
		double mode = Double.NaN;
		int modeCount = 0;
		for (double value : values) {
			int count = counts.merge(value, 1, Integer::sum);
			if (count > modeCount) {
				modeCount = count;
				mode = value;
			}
		}
		return mode;
	}
}
