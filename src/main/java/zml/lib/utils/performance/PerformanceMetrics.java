/*
 * Computes root mean squared error over the length of actual; predicted must be at least that
 * long, and empty input gives NaN.
 */
package zml.lib.utils.performance;

/**
 * Error measures of predictions against actual values.
 */
public class PerformanceMetrics {

	public static double rmse(double[] actual, double[] predicted) {
		double squaredError = 0;
		for (int index = 0; index < actual.length; index++)
			squaredError += (actual[index] - predicted[index]) * (actual[index] - predicted[index]);
		return Math.sqrt(squaredError / actual.length);
	}
}
