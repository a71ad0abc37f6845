package zml.lib.statistics;

import java.util.Arrays;

/**
 * Mean, sample variance and sigma thresholds of a set of values, which updateStatistics extends.
 */
public class BasicStatistics {

	private double[] values;

	public BasicStatistics(double[] values) {
		this.values = values;
	}

	public double getMean() {
		return Arrays.stream(values).average().orElse(Double.NaN);
	}

	/**
	 * Sample variance (divided by n-1); 0 for fewer than two values.
	 */
	public double getVariance() {
		if (values.length < 2)
			return 0;
		double mean = getMean();
		double squaredDeviations = 0;
		for (double value : values)
			squaredDeviations += (value - mean) * (value - mean);
		return squaredDeviations / (values.length - 1);
	}

	public double getStandardDeviation() {
		return Math.sqrt(getVariance());
	}

	public double getUpperThreshold(double sigma) {
		return getMean() + sigma * getStandardDeviation();
	}

	public double getLowerThreshold(double sigma) {
		return getMean() - sigma * getStandardDeviation();
	}

	public double getDeviationPercentage(double value) {
		return Math.abs(value - getMean()) / getMean() * 100;
	}

	public void updateStatistics(double value) {
		values = Arrays.copyOf(values, values.length + 1);
		values[values.length - 1] = value;
	}
}
