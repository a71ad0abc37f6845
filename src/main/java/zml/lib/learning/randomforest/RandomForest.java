package zml.lib.learning.randomforest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.decisiontree.TreeNode;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.MatrixUtils;

/**
 * Superclass for random forest models
 * @param featureSize number of features used to fit the model
 * @param minSamplesSplit the minimum number of samples required to split an internal node, default is 2
 * @param maxDepth maximum allowable depth of a node, default is 100
 * @param nTrees number of decision trees for the forest, default 25
 * @param randomForestList random forest list
 * @param zeroVarianceFeatureIndices features with zero standard deviation
 * @param classificationAccuracy classification accuracy of the fitted model
 * @param regressionRMSE regression RMSE of the fitted model
 * @param calculatePredictedProbabiltiy a flag to denote whether to calculate prediction probability during
 * fitting, default is false
 */
public abstract class RandomForest extends ExplainableModel {
	
	protected int featureSize;
	protected double classificationAccuracy, regressionRMSE, outOfBagClassificationAccuracy, outOfBagregressionRMSE;
	/**
	 * These are boxed Integers and can be replaced through their setters.
	 */
	protected Integer minSamplesSplit = 2, maxDepth = 100, nTrees = 25;
	protected boolean calculatePredictedProbabiltiy = false;
	/**
	 * The getters return these same lists, and the setters store the given reference.
	 */
	protected List<TreeNode> randomForestList = new ArrayList<>();
	protected List<Integer> zeroVarianceFeatureIndices = new ArrayList<>();
	
	/**
	 * Train the random forest models using training features and labels
	 * @param X Training features
	 * @param y Training labels
	 * @throws ZMLException
	 */
	public abstract void fit(double[][] X, double[] y) throws ZMLException;
	
	/**
	 * Train the random forest model and return the predicted labels for test
	 * @param trainX training Features
	 * @param trainY training Labels
	 * @param testX testFeatures
	 * @return testY test labels
	 * @throws ZMLException
	 */
	public abstract double[] fit(double[][] trainX, double[] trainY, double[][] testX) throws ZMLException;
	
	/**
	 * Predicts labels of multiple samples
	 * @param X input set of samples
	 * @return predicted labels
	 * @throws ZMLException
	 */
	public abstract double[] query(double[][] X) throws ZMLException;
	
	/**
	 * Predict label of a single sample
	 * @param x array of features
	 * @return predicted label (class) value
	 * @throws ZMLException
	 */
	public abstract double query(double[] x) throws ZMLException;
	
	/**
	 * Calculates predicted probabilities using the Random Forest model
	 * @param X input vector
	 * @return Predicted probability
	 * @throws ZMLException
	 */
	public abstract double[][] randomForestPredictedProbability(double[][] X) throws ZMLException;

	/**
	 * Calculates feature importance using the Random Forest model
	 * @return a map of features and importance values
	 * @throws ZMLException
	 */
	public abstract HashMap<Integer, Double> randomForestFeatureImportance() throws ZMLException;

	/**
	 * Predict a value of a single sample
	 * @param x inputs features
	 * @return predicted value
	 * @throws ZMLException
	 */
	public double regressionPrediction(double[] x) throws ZMLException {
		return query(x);
	}
	
	/**
	 * Predict class of a single sample
	 * @param x input features
	 * @return predicted class
	 * @throws ZMLException
	 */
	public int classificationPrediction(double[] x) throws ZMLException {
		// The cast truncates toward zero, so a query result of 2.9 becomes class 2.
		return (int) query(x);
	}
	
	/**
	 * Predicts labels of multiple samples
	 * @param x input set of samples
	 * @return predicted labels
	 * @throws ZMLException
	 */
	public int[] classificationPrediction(double[][] x) throws ZMLException {
		double[] value = query(x);
		int[] classificationPrediction = new int[value.length];
		for (int eachValue = 0; eachValue < value.length; eachValue++) {
			// Same truncation, applied to each sample.
			classificationPrediction[eachValue] = (int) value[eachValue];
		}
		return classificationPrediction;
	}
	
	@Override
	public double[] regressionPrediction(double[][] x) throws ZMLException {
		return query(x);
	}

	public double[] getFeatureImportance() throws ZMLException {
		HashMap<Integer, Double> rfcFeatureImportance = randomForestFeatureImportance();
		// Values are placed in the map's iteration order. Array positions are not looked up by
		// feature key, and missing keys shorten the array.
		Iterator<Integer> keySet = rfcFeatureImportance.keySet().iterator();
		int length = rfcFeatureImportance.size();
		double[] featureImportance = new double[length];
		for (int eachKey = 0; eachKey < length; eachKey++) {
			featureImportance[eachKey] = rfcFeatureImportance.get(keySet.next());
		}
		return featureImportance;
	}
	
	@Override
	public double[][] getPredictionProbability(double[][] x) throws ZMLException {
		return randomForestPredictedProbability(x);
	}
	
	@Override
	public double[] getMeanPredictionProbability(double[][] x) throws ZMLException {
		double[][] predictionProbability = getPredictionProbability(x);
		// Requires at least one row, otherwise index 0 throws. All rows are assumed to have the
		// first row's width.
		int length = predictionProbability[0].length;
		double[] classWiseProbability = new double[length];
		for (int eachColumn = 0; eachColumn < length; eachColumn++) {
			double[] columnWisePosteriori = MatrixUtils.getColumn(predictionProbability, eachColumn);
			// Averages one class's probability over all samples.
			classWiseProbability[eachColumn] = new BasicStatistics(columnWisePosteriori).getMean();
		}
		return classWiseProbability;
	}
		
	/**
	 * Returns the features indices having zero variance
	 * @param X input feature matrix
	 * @return features indices having zero variance
	 * @throws InputDataException
	 */
	public List<Integer> zeroVarianceFeatureIndices(double[][] X) throws InputDataException {
		// Builds a new list. The zeroVarianceFeatureIndices field is left unchanged.
		List<Integer> zeroVarianceFeatureIndices = new ArrayList<>();
		// X[0] requires at least one row.
		for (int eachFeature = 0; eachFeature < X[0].length; eachFeature++) {
			// Exact comparison with 0: only columns whose standard deviation is exactly zero are
			// listed.
			if (new BasicStatistics(MatrixUtils.getColumn(X, eachFeature)).getStandardDeviation() == 0) {
				zeroVarianceFeatureIndices.add(eachFeature);
			}
		}
		return zeroVarianceFeatureIndices;
	}

	/**
	 * Get sub-array from target array based on the given indices
	 * @param target - target array from which sub-array needs to be extracted
	 * @param indices - list of indices use for sub-array
	 * @return sub-array extracted from target array
	 */
	protected double[] getSubArray(double[] target, List<Integer> indices) {
		// Output follows the order of indices, and repeated indices copy the same element again.
		// For target {5,6,7} with indices [2,0,2] the result is {7,5,7}. An index out of range
		// throws ArrayIndexOutOfBoundsException.
		double[] subArray = new double[indices.size()];
		int index = 0;
		for (int eachIndex : indices) {
			subArray[index] = target[eachIndex];
			index++;
		}
		return subArray;
	}
	
	/**
	 * Get sub-array from target array based on the given indices
	 * @param target - target array from which sub-array needs to be extracted
	 * @param indices - array of indices use for sub-array
	 * @return sub-array extracted from target array
	 */
	protected double[] getSubArray(double[] target, int[] indices) {
		// Same rules as the List overload.
		double[] subArray = new double[indices.length];
		int index = 0;
		for (int eachIndex : indices) {
			subArray[index] = target[eachIndex];
			index++;
		}
		return subArray;
	}
	
	// Getters and Setters

	public List<TreeNode> getRandomForest() {
		return randomForestList;
	}

	public RandomForest setRandomForest(List<TreeNode> randomForest) {
		this.randomForestList = randomForest;
		return this;
	}
	
	public List<Integer> getZeroVarianceFeatureIndices() {
		return zeroVarianceFeatureIndices;
	}

	public RandomForest setZeroVarianceFeatureIndices(List<Integer> zeroVarianceFeatureIndices) {
		this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
		return this;
	}
	
	public double getClassificationAccuracy() {
		return classificationAccuracy;
	}

	public RandomForest setClassificationAccuracy(double classificationAccuracy) {
		this.classificationAccuracy = classificationAccuracy;
		return this;
	}

	public double getRegressionRMSE() {
		return regressionRMSE;
	}

	public RandomForest setRegressionRMSE(double regressionRMSE) {
		this.regressionRMSE = regressionRMSE;
		return this;
	}
	
	public double getOutOfBagClassificationAccuracy() {
		return outOfBagClassificationAccuracy;
	}

	public RandomForest setOutOfBagClassificationAccuracy(double outOfBagClassificationAccuracy) {
		this.outOfBagClassificationAccuracy = outOfBagClassificationAccuracy;
		return this;
	}

	public double getOutOfBagregressionRMSE() {
		return outOfBagregressionRMSE;
	}

	public RandomForest setOutOfBagregressionRMSE(double outOfBagregressionRMSE) {
		this.outOfBagregressionRMSE = outOfBagregressionRMSE;
		return this;
	}
	
	public int getFeatureSize() {
		return featureSize;
	}

	public RandomForest setFeatureSize(int featureSize) {
		this.featureSize = featureSize;
		return this;
	}

	public Integer getMinSamplesSplit() {
		return minSamplesSplit;
	}

	public RandomForest setMinSamplesSplit(Integer minSamplesSplit) {
		this.minSamplesSplit = minSamplesSplit;
		return this;
	}

	public Integer getMaxDepth() {
		return maxDepth;
	}

	public RandomForest setMaxDepth(Integer maxDepth) {
		this.maxDepth = maxDepth;
		return this;
	}

	public Integer getnTrees() {
		return nTrees;
	}

	public RandomForest setnTrees(Integer nTrees) {
		this.nTrees = nTrees;
		return this;
	}
	
}
