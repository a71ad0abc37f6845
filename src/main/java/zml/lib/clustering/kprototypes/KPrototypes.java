package zml.lib.clustering.kprototypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import zml.lib.clustering.kprototypes.PerformanceMetrics.PerformanceIndicator;
import zml.lib.statistics.BasicStatistics;

/**
 * K-prototypes clustering of rows with numeric and categorical columns. A row's distance to a
 * prototype is the squared Euclidean distance to its numeric centroid plus gamma times the number
 * of categorical columns that differ from its categorical prototype.
 */
public class KPrototypes {

	private static final int MAX_ITERATIONS = 100;
	private static final double OUTLIER_SIGMA = 2;

	/**
	 * Squared Euclidean distance.
	 */
	public static double getNumericalDistance(double[] a, double[] b) {
		double distance = 0;
		for (int index = 0; index < a.length; index++)
			distance += (a[index] - b[index]) * (a[index] - b[index]);
		return distance;
	}

	/**
	 * Clusters the rows into k groups. The first prototype is row 0, and each next one is the row
	 * farthest from the prototypes already chosen, so the same input gives the same result. Rows
	 * are then assigned to their nearest prototype and the prototypes recomputed until no row moves
	 * or MAX_ITERATIONS is reached; an empty cluster keeps its last prototype.
	 *
	 * @param numericData numeric columns, one row a data point
	 * @param categoricalData categorical columns of the same rows
	 * @param k number of clusters
	 * @param gamma weight of one differing categorical column
	 * @param normalize scales each numeric column to [0, 1] before clustering
	 * @param performanceIndicator the quality measures to compute
	 * @return the clusters, each row's cluster, outliers and quality measures
	 */
	public KPrototypeResult fit(double[][] numericData, String[][] categoricalData, int k, double gamma,
			boolean normalize, PerformanceIndicator performanceIndicator) {
		double[][] data = normalize ? normalize(numericData) : numericData;
		int population = data.length;

		ArrayList<MixedCluster> clusters = new ArrayList<>();
		clusters.add(new MixedCluster(data[0].clone(), categoricalData[0].clone()));
		while (clusters.size() < k) {
			int farthestRow = 0;
			double farthestDistance = -1;
			for (int row = 0; row < population; row++) {
				double distance = getDistance(data[row], categoricalData[row], clusters.get(nearest(clusters, data[row], categoricalData[row], gamma)), gamma);
				if (distance > farthestDistance) {
					farthestDistance = distance;
					farthestRow = row;
				}
			}
			clusters.add(new MixedCluster(data[farthestRow].clone(), categoricalData[farthestRow].clone()));
		}

		int[] clusterIndexWrtData = new int[population];
		Arrays.fill(clusterIndexWrtData, -1);
		int iterations = 0;
		boolean moved = true;
		while (moved && iterations < MAX_ITERATIONS) {
			iterations++;
			moved = false;
			for (int row = 0; row < population; row++) {
				int cluster = nearest(clusters, data[row], categoricalData[row], gamma);
				moved |= cluster != clusterIndexWrtData[row];
				clusterIndexWrtData[row] = cluster;
			}
			for (MixedCluster cluster : clusters)
				cluster.getIndices().clear();
			for (int row = 0; row < population; row++)
				clusters.get(clusterIndexWrtData[row]).getIndices().add(row);
			for (MixedCluster cluster : clusters)
				if (!cluster.getIndices().isEmpty())
					updatePrototype(cluster, data, categoricalData);
		}

		double[] distances = new double[population];
		for (int row = 0; row < population; row++)
			distances[row] = getDistance(data[row], categoricalData[row], clusters.get(clusterIndexWrtData[row]), gamma);
		double outlierThreshold = new BasicStatistics(distances).getUpperThreshold(OUTLIER_SIGMA);
		ArrayList<Integer> outliers = new ArrayList<>();
		for (int row = 0; row < population; row++)
			if (distances[row] > outlierThreshold)
				outliers.add(row);

		double[] numericCenter = new double[data[0].length];
		for (double[] row : data)
			for (int column = 0; column < numericCenter.length; column++)
				numericCenter[column] += row[column] / population;

		PerformanceMetrics metrics = new PerformanceMetrics(clusters, data, categoricalData, numericCenter,
				performanceIndicator);
		return new KPrototypeResult().setCluster(clusters).setClusterIndexWrtData(clusterIndexWrtData)
				.setTotalIterations(iterations).setNormalize(normalize).setOutliers(outliers)
				.setSilhouetteScore(metrics.getSilhouetteCoefficient()).setChIndex(metrics.getCalinkskiHarabaszIndex())
				.setDbIndex(metrics.getDaviesBouldinIndex()).setPurity(metrics.getPurity())
				.setPurityPercentagePercluster(metrics.getPurityPercentagePerCluster())
				.setfStatistics(metrics.getFStatistics());
	}

	private static double getDistance(double[] numeric, String[] categorical, MixedCluster cluster, double gamma) {
		int mismatches = 0;
		for (int column = 0; column < categorical.length; column++)
			if (!categorical[column].equals(cluster.getCategoricalPrototype()[column]))
				mismatches++;
		return getNumericalDistance(numeric, cluster.getNumericCentroid()) + gamma * mismatches;
	}

	// The first cluster wins a tie.
	private static int nearest(ArrayList<MixedCluster> clusters, double[] numeric, String[] categorical, double gamma) {
		int nearest = 0;
		for (int cluster = 1; cluster < clusters.size(); cluster++)
			if (getDistance(numeric, categorical, clusters.get(cluster), gamma) < getDistance(numeric, categorical,
					clusters.get(nearest), gamma))
				nearest = cluster;
		return nearest;
	}

	// Centroid = member mean, prototype = member mode per column (the first to reach the top count).
	private static void updatePrototype(MixedCluster cluster, double[][] data, String[][] categoricalData) {
		double[] centroid = cluster.getNumericCentroid();
		Arrays.fill(centroid, 0);
		for (int row : cluster.getIndices())
			for (int column = 0; column < centroid.length; column++)
				centroid[column] += data[row][column] / cluster.getIndices().size();
		String[] prototype = cluster.getCategoricalPrototype();
		for (int column = 0; column < prototype.length; column++) {
			HashMap<String, Integer> counts = new HashMap<>();
			int modeCount = 0;
			for (int row : cluster.getIndices()) {
				int count = counts.merge(categoricalData[row][column], 1, Integer::sum);
				if (count > modeCount) {
					modeCount = count;
					prototype[column] = categoricalData[row][column];
				}
			}
		}
	}

	// Min-max scaling of each column to [0, 1]; a constant column becomes 0.
	private static double[][] normalize(double[][] numericData) {
		double[][] scaled = new double[numericData.length][numericData[0].length];
		for (int column = 0; column < numericData[0].length; column++) {
			double min = Double.POSITIVE_INFINITY;
			double max = Double.NEGATIVE_INFINITY;
			for (double[] row : numericData) {
				min = Math.min(min, row[column]);
				max = Math.max(max, row[column]);
			}
			for (int row = 0; row < numericData.length; row++)
				scaled[row][column] = (max == min) ? 0 : (numericData[row][column] - min) / (max - min);
		}
		return scaled;
	}
}
