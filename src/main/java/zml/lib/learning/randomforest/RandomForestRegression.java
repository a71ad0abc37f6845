package zml.lib.learning.randomforest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.stream.IntStream;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.decisiontree.TargetType;
import zml.lib.learning.decisiontree.TreeNode;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;
import zml.lib.utils.performance.PerformanceMetrics;

/**
 * This class holds the implementation of Random Forest Regression
 */
public class RandomForestRegression extends RandomForest {

	@Override
	public void fit(double[][] features, double[] target) throws ZMLException {
		fit(features, target, null);

	}

	@Override
	public double[] fit(double[][] features, double[] target, double[][] queryFeatures) throws ZMLException {

		if (minSamplesSplit < 1)
			throw new ParameterException(2900, "minSamplesSplit must be greater than 1");

		if (maxDepth < 1)
			throw new ParameterException(2901, "maxDepth must be greater than 1 ");

		if (nTrees > 100)
			throw new ParameterException(2919, "Max number of trees allowed is 100 !");

		// Find the #columns in the feature data
		featureSize = features[0].length;

		// Allocate nTrees number of decision tree to the random forest
		TreeNode[] randomForest = new TreeNode[nTrees];

		// Remove the features with zero variance
		List<Integer> zeroVarianceFeatureIndices = zeroVarianceFeatureIndices(features);

		double[][] copyOfFeatures;

		if (zeroVarianceFeatureIndices != null && !zeroVarianceFeatureIndices.isEmpty())
			copyOfFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, features);
		else
			copyOfFeatures = features;

		double[] outOfBagRMSE = new double[nTrees];
		double[] trainingPointsRMSE = new double[nTrees];

		// Create the Random Forest with nTrees number of trees
		IntStream.range(0, nTrees).parallel().forEach(treeIndex -> {
			try {
				// Number of rows in the data frame
				int dataSize = copyOfFeatures.length;

				// Generate 'dataSize' number of random indices which
				// have the possibility of repetition.
				int[] randomIndices = randomIndexGenerator(dataSize);

				// Count the number of repetitions for each random index
				int[] countOfRepetition = new int[dataSize];

				for (int eachIndexIterator = 0; eachIndexIterator < dataSize; eachIndexIterator++)
					countOfRepetition[randomIndices[eachIndexIterator]]++;

				// Build the OOB data frame along with its target
				List<Integer> oobIndices = new ArrayList<>();

				for (int oobIndex = 0; oobIndex < dataSize; oobIndex++)
					if (countOfRepetition[oobIndex] == 0)
						oobIndices.add(oobIndex);

				double[][] oobFeatures = MatrixUtils.getSubmatrix(copyOfFeatures, oobIndices);
				double[] oobTarget = getSubArray(target, oobIndices);

				// Build the Bootstrapped Training data frame along
				// with its target
				double[][] bootstrappedFeatures = MatrixUtils.getSubMatrix(copyOfFeatures, randomIndices);
				double[] bootstrappedTarget = getSubArray(target, randomIndices);

				// Create a Decision Tree with Bootstrapped samples and find
				// the Out of Bag Accuracy
				DecisionTree decisionTree = new DecisionTree().setMinSamplesSplit(minSamplesSplit).setMaxDepth(maxDepth);
				double[] queryTarget = decisionTree.fit(bootstrappedFeatures, bootstrappedTarget,
						TargetType.CONTINUOUS, oobFeatures, false);
				decisionTree.restoreFeatureIndices();
				randomForest[treeIndex] = decisionTree.getDecisionTree();
				trainingPointsRMSE[treeIndex] = decisionTree.getRegressionRMSE();
				outOfBagRMSE[treeIndex] = PerformanceMetrics.rmse(oobTarget, queryTarget);
			} catch (Exception e) {
			}
		});

		// Add them to a new Random Forest List, so the trees of an earlier fit are dropped.
		randomForestList = new ArrayList<>(Arrays.asList(randomForest));

		// A slot stays null, and its RMSEs 0, when building its tree threw before assignment.
		// Those slots are removed before the emptiness check, and the averages divide by the
		// number of trees built.
		randomForestList.removeAll(Collections.singleton(null));

		if (randomForestList.isEmpty()) {
			throw new ZMLException(2918, "Random Forecast Regression cannot be formed");
		} else {
			// Set the average accuracies internally.
			regressionRMSE = MathUtils.sum(trainingPointsRMSE) / randomForestList.size();
			double oobRMSE = MathUtils.sum(outOfBagRMSE) / randomForestList.size();

			// A NaN average out-of-bag RMSE is replaced by the fixed value 9999.
			outOfBagregressionRMSE = Double.isNaN(oobRMSE) ? 9999 : oobRMSE;

			// This is set before query runs, which drops the same columns.
			this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;

			return query(queryFeatures);
		}
	}

	@Override
	public double[] query(double[][] queryFeatures) throws ZMLException {

		// if no data found then return null
		if (queryFeatures != null) {

			// Check for dimension mismatch between randomForest
			// training features and query features.
			if (featureSize != queryFeatures[0].length)
				throw new ZMLException(2903,
						"Training points number of features does not match with query points features");

			double[][] copyOfQueryFeatures;

			if (zeroVarianceFeatureIndices.isEmpty())
				copyOfQueryFeatures = queryFeatures;
			else
				copyOfQueryFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, queryFeatures);

			// Get the random forest query for each query point
			return randomForestQuery(copyOfQueryFeatures, randomForestList);
		}
		return null;
	}

	/**
	 * This function generates size number of random indices which have the
	 * possibility of repetition.
	 */
	private int[] randomIndexGenerator(int size) throws ZMLException {

		// Allocate the array of size 'size' to store the random numbers.
		int[] indices = new int[size];
		Random random = new Random();

		// One or two rows cannot be resampled into at least two distinct rows with one left out, so
		// fitting on them fails here.
		if (size > 2) {
			// Store random numbers in the range [0, size) in the array.
			for (int eachRandomIndex = 0; eachRandomIndex < size; eachRandomIndex++)
				indices[eachRandomIndex] = random.nextInt(size);

			// Count the distinct elements in the array
			int count = (int) Arrays.stream(indices).distinct().count();

			// If the array contains only one value or all distinct values,
			// then regenerate the random numbers.
			if (count == 1 || count == size)
				indices = randomIndexGenerator(size);
			return indices;
		} else
			throw new ZMLException(2918, "Samples cannot be sampled as the size of the data is less than three");
	}

	@Override
	public double query(double[] queryFeature) throws ZMLException {

		// if no data found then return NaN
		if (queryFeature != null) {

			double[] dTreeQueries = new double[randomForestList.size()];

			int index = 0; // starting index for storing queries from each tree

			if (featureSize != queryFeature.length)
				throw new ZMLException(2903,
						"Training points number of features does not match with query point features");

			int sizeOfNewDataPoint = featureSize - zeroVarianceFeatureIndices.size();
			int eachFeatureIndex;
			double[] newDataPoint = new double[sizeOfNewDataPoint];

			int eachIndex = 0;
			for (eachFeatureIndex = 0; eachFeatureIndex < featureSize; eachFeatureIndex++) {

				if (!zeroVarianceFeatureIndices.contains(eachFeatureIndex)) {
					newDataPoint[eachIndex] = queryFeature[eachFeatureIndex];
					eachIndex++;
				}
			}

			DecisionTree decisionTree = new DecisionTree();

			for (TreeNode eachDTree : randomForestList) {
				dTreeQueries[index] = decisionTree.queryWOCheck(eachDTree, TargetType.CONTINUOUS, newDataPoint);
				index++;
			}

			// The prediction is the sum of the tree outputs divided by the number of trees built.
			return MathUtils.sum(dTreeQueries) / randomForestList.size();

		}
		return Double.NaN;
	}

	/**
	 * A helper method to query the entire dataFrame for a model built by Random
	 * Forest
	 * 
	 * @param queryFeatures: dataFrame to be queried
	 * @param randomForest:  random forest model
	 * @return predicted target for this query dataframe
	 * @throws ZMLException
	 */
	private double[] randomForestQuery(double[][] queryFeatures, List<TreeNode> randomForest) throws ZMLException {

		int queryFeaturesSize = queryFeatures.length;
		int nTrees = randomForest.size();
		double[][] dTreeQueries = new double[nTrees][queryFeaturesSize];

		DecisionTree decisionTree = new DecisionTree();
		int index = 0;
		for (TreeNode eachDTree : randomForest) {
			// The matrix is trees × rows before the transpose. Each row is then averaged over the
			// stored list's size.
			dTreeQueries[index] = decisionTree.queryWOCheck(eachDTree, TargetType.CONTINUOUS, queryFeatures);
			index++;
		}
		// store similar indexes as same array. i.e., all t1 value followed by t2

		dTreeQueries = MatrixUtils.transpose(dTreeQueries);

		double[] randomForestQuery = new double[queryFeaturesSize];

		for (int eachQuery = 0; eachQuery < queryFeaturesSize; eachQuery++)
			randomForestQuery[eachQuery] = MathUtils.sum(dTreeQueries[eachQuery]) / nTrees;

		return randomForestQuery;
	}

	@Override
	public double[][] randomForestPredictedProbability(double[][] queryFeatures) {
		return null;
	}

	@Override
	public HashMap<Integer, Double> randomForestFeatureImportance() {
		return null;
	}

}
