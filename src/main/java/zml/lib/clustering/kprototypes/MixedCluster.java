package zml.lib.clustering.kprototypes;

import java.util.HashSet;

/**
 * One k-prototypes cluster: its member rows, numeric centroid and categorical prototype. The run
 * updates both prototypes in place, so getNumericCentroid returns the same array on every call.
 */
public class MixedCluster {

	private final HashSet<Integer> indices = new HashSet<>();
	private final double[] numericCentroid;
	private final String[] categoricalPrototype;

	protected MixedCluster(double[] numericCentroid, String[] categoricalPrototype) {
		this.numericCentroid = numericCentroid;
		this.categoricalPrototype = categoricalPrototype;
	}

	public HashSet<Integer> getIndices() {
		return indices;
	}

	public double[] getNumericCentroid() {
		return numericCentroid;
	}

	/**
	 * The mode of each categorical column among the members.
	 */
	public String[] getCategoricalPrototype() {
		return categoricalPrototype;
	}
}
