package zml.lib.clustering.kprototypes;

import java.util.ArrayList;

/**
 * Holds the output of one k-prototypes run. Setters are protected and return this so the run can
 * fill it in one chained expression.
 */
public class KPrototypeResult {
	/**
	 * Groups formed from the data
	 */
	private ArrayList<MixedCluster> cluster = null;

	private ArrayList<Integer> outliers = null;

	private int[] clusterIndexWrtData = null;

	/**
	 * The silhouette coefficient tells us how well separated our cluster are
	 * (+1 is good, -1 suggests there are too many cluster)<br/>
	 * a: distance to other points in the same cluster<br/>
	 * b: distance to all the points in the nearest other cluster
	 */
	private double silhouetteScore = -2;
	/**
	 * Calinski-Harabasz index
	 */
	private double chIndex = 0;
	/**
	 * Davies-Bouldin index 
	 * is defined as the average similarity measure of each cluster with its most similar cluster
	 */
	private double dbIndex = 0;
	
	private double purity = 0;
	private double[] purityPercentagePercluster = null;
	private double[] fStatistics = null;

	/** Total iterations made in this calculation */
	private int totalIterations = 0;
	
	/**
	 * Public, so it can change without the setter; getNormalize boxes it into a Boolean.
	 */
	public boolean normalize = false;
	
	//************************************************************************************
	//Getters, setters
	//************************************************************************************

	public ArrayList<MixedCluster> getCluster() {
		return cluster;
	}

	protected KPrototypeResult setCluster(ArrayList<MixedCluster> cluster) {
		this.cluster = cluster;
		return this;
	}

	public double getChIndex() {
		return chIndex;
	}

	protected KPrototypeResult setChIndex(double chIndex) {
		this.chIndex = chIndex;
		return this;
	}

	public double getDbIndex() {
		return dbIndex;
	}

	protected KPrototypeResult setDbIndex(double dbIndex) {
		this.dbIndex = dbIndex;
		return this;
	}

	public double getSilhouetteScore() {
		return silhouetteScore;
	}

	protected KPrototypeResult setSilhouetteScore(double silhouetteScore) {
		this.silhouetteScore = silhouetteScore;
		return this;
	}

	public ArrayList<Integer> getOutliers() {
		return outliers;
	}

	protected KPrototypeResult setOutliers(ArrayList<Integer> outliers) {
		this.outliers = outliers;
		return this;
	}

	/**
	 * Returns the stored array itself, so a caller's writes to it change this result.
	 */
	public int[] getClusterIndexWrtData() {
		return clusterIndexWrtData;
	}

	protected KPrototypeResult setClusterIndexWrtData(int[] clusterIndexWrtData) {
		this.clusterIndexWrtData = clusterIndexWrtData;
		return this;
	}
	
	public double getPurity() {
		return purity;
	}

	protected KPrototypeResult setPurity(double purity) {
		this.purity = purity;
		return this;
	}
	
	public double[] getPurityPercentagePercluster() {
		return purityPercentagePercluster;
	}

	protected KPrototypeResult setPurityPercentagePercluster(double[] purityPercentagePercluster) {
		this.purityPercentagePercluster = purityPercentagePercluster;
		return this;
	}

	public int getTotalIterations() {
		return totalIterations;
	}

	protected KPrototypeResult setTotalIterations(int totalIterations) {
		this.totalIterations = totalIterations;
		return this;
	}

	public Boolean getNormalize() {
		return normalize;
	}

	/**
	 * Passing null here throws NullPointerException when it unboxes into the primitive field.
	 */
	protected KPrototypeResult setNormalize(Boolean normalize) {
		this.normalize = normalize;
		return this;
	}

	public double[] getfStatistics() {
		return fStatistics;
	}

	/**
	 * Public, unlike the other setters, so code outside the package can replace the per-feature F
	 * statistics.
	 */
	public KPrototypeResult setfStatistics(double[] fStatistics) {
		this.fStatistics = fStatistics;
		return this;
	}
}
