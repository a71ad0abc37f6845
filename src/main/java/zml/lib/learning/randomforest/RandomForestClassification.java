package zml.lib.learning.randomforest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import org.apache.commons.lang3.ArrayUtils;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.learning.decisiontree.DecisionTree;
import zml.lib.learning.decisiontree.TargetType;
import zml.lib.learning.decisiontree.TreeNode;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * This class holds the implementation of Random Forest Classification
 */
public class RandomForestClassification extends RandomForest {

	@Override
	public void fit(double[][] features, double[] target) throws ZMLException {
		fit(features, target, null);
	}

	@Override
	public double[] fit(double[][] features, double[] target, double[][] queryFeatures) throws ZMLException {

		// Only the upper bound on the number of trees is checked here. Zero trees builds no tree,
		// and fit then throws 2918.
		if (nTrees > 100)
			throw new ParameterException(2919, "Max number of trees allowed is 100 !");

		// Values below 1 are rejected. The same limits are checked in the regression forest.
		if (minSamplesSplit < 1)
			throw new ParameterException(2900, "minSamplesSplit must be greater than 1");

		if (maxDepth < 1)
			throw new ParameterException(2901, "maxDepth must be greater than 1 ");

		// target must contain at least 2 distinct classes for classification
		double first = target[0];
		// The target must be non-empty because target[0] is read before the scan. The scan stops
		// at the first value that differs from it, so a constant target costs one full pass.
		boolean hasMultiple = false;
		for (double value : target) {
			if (value != first) {
				hasMultiple = true; // We found at least two distinct classes
				break;
			}
		}
		if (!hasMultiple) {
			throw new ZMLException(2920,
					"Target contains only one class. Decision Tree requires at least 2 classes for classification.");
		}

		// This is the width before zero-variance columns are removed. Every query path compares
		// its input against this width, not against the reduced one.
		featureSize = features[0].length;
		TreeNode[] randomForest = new TreeNode[nTrees];

		// Remove the features with zero variance
		List<Integer> zeroVarianceFeatureIndices = zeroVarianceFeatureIndices(features);

		double[][] copyOfFeatures;

		// When no column is removed, copyOfFeatures is the caller's array itself, not a copy.
		if (zeroVarianceFeatureIndices != null && !zeroVarianceFeatureIndices.isEmpty())
			copyOfFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, features);
		else
			copyOfFeatures = features;

		// There is one slot per tree. Each parallel task writes only the slot at its own tree
		// index, so the tasks never write the same element.
		double[] oobAccuracy = new double[nTrees];
		double[] trainingPointsAccuracy = new double[nTrees];
		// A tree that fails or leaves no row out of its sample keeps NaN here.
		Arrays.fill(oobAccuracy, Double.NaN);

		// Create the Random Forest with nTrees number of trees
		IntStream.range(0, nTrees).parallel().forEach(treeIndex -> {
			try {
				// Bootstrap rows are drawn within each class, so each class keeps its original
				// count. Example: target [0,0,1] gives two draws from rows {0,1} and one from {2},
				// so row 2 is always in the sample.
				int[] targetIndexArray = randomSamplingWithReplacement(target);

				// Counts how often each row was drawn. A row with count 0 is out-of-bag for this
				// tree.
				int[] countOfRepetition = new int[target.length];
				for (int eachTargetIndex = 0; eachTargetIndex < target.length; eachTargetIndex++)
					countOfRepetition[targetIndexArray[eachTargetIndex]]++;

				// The shuffle comes after counting, so the counts are unaffected. It breaks up the
				// class-by-class order the sampler produces.
				ArrayUtils.shuffle(targetIndexArray);

				List<Integer> oobIndices = new ArrayList<>();
				List<Integer> bootstrapIndices = new ArrayList<>();

				for (int eachDataFrame = 0; eachDataFrame < target.length; eachDataFrame++) {
					if (countOfRepetition[eachDataFrame] == 0)
						oobIndices.add(eachDataFrame);
					// Every drawn index is kept, duplicates included, so the bootstrap has exactly
					// target.length rows.
					bootstrapIndices.add(targetIndexArray[eachDataFrame]);
				}

				// Build the OOB data frame along with its target
				double[][] oobFeatures;
				double[] oobTarget;

				// If every row was drawn at least once there is no out-of-bag set, and the tree is
				// fitted with null query features.
				if (oobIndices.isEmpty()) {
					oobFeatures = null;
					oobTarget = null;
				} else {
					oobFeatures = MatrixUtils.getSubmatrix(copyOfFeatures, oobIndices);
					oobTarget = getSubArray(target, oobIndices);
				}

				// Build the Bootstrapped Training data frame along with its target
				double[][] bootStrappedFeatures = MatrixUtils.getSubmatrix(copyOfFeatures, bootstrapIndices);
				double[] bootstrappedTarget = getSubArray(target, bootstrapIndices);

				// Create a Decision Tree with Bootstrapped samples and find the
				// Out of Bag Accuracy
				DecisionTree decisionTree = new DecisionTree().setMinSamplesSplit(minSamplesSplit).setMaxDepth(maxDepth);
				// The tree returns its predictions for oobFeatures. Those predictions are what the
				// out-of-bag accuracy is measured against.
				double[] queryTarget = decisionTree.fit(bootStrappedFeatures, bootstrappedTarget, TargetType.ORDINAL,
						oobFeatures, false);
				decisionTree.restoreFeatureIndices();
				randomForest[treeIndex] = decisionTree.getDecisionTree();
				trainingPointsAccuracy[treeIndex] = decisionTree.getClassificationAccuracy();
				oobAccuracy[treeIndex] = DecisionTree.classificationAccuracyPercentage(oobTarget, queryTarget);

			} catch (Exception e) {

			}
		});

		// Add them to a new Random Forest List, so the trees of an earlier fit are dropped. A slot
		// stays null, and its training accuracy 0, when building its tree threw; those slots are removed.
		randomForestList = new ArrayList<>(Arrays.asList(randomForest));
		randomForestList.removeAll(Collections.singleton(null));

		if (randomForestList.isEmpty())
			throw new ZMLException(2918, "Random Forest Classification cannot be formed");

		// Set the average accuracies internally.
		classificationAccuracy = MathUtils.sum(trainingPointsAccuracy) / randomForestList.size();
		// The out-of-bag average is over the trees that had out-of-bag rows.
		outOfBagClassificationAccuracy = Arrays.stream(oobAccuracy).filter(accuracy -> !Double.isNaN(accuracy)).average()
				.orElse(Double.NaN);

		// This is stored before query runs below, because query drops the same columns from the
		// query features.
		this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;

		return query(queryFeatures);
	}

	/**
	 * A helper function to sample values with replacement for the given data
	 */
	private int[] randomSamplingWithReplacement(double[] array) {

		// Get the distinct classes in the given data
		double[] classes = Arrays.stream(array) // create a stream
				.distinct() // get the distinct values
				.toArray(); // and convert it to an array

		// Classes are taken in order of first appearance. The returned indices are grouped in that
		// order.
		int classCount = classes.length; // number of classes in the given data
		int arrayLength = array.length;

		// an array to store the index values of sampled data
		int[] targetIndexArray = new int[arrayLength];

		int index = 0; // starting index value
		// Each class gets exactly as many draws as it has rows. The class sizes add up to
		// arrayLength, so index ends exactly at the array end.
		for (int eachClass = 0; eachClass < classCount; eachClass++) {

			// each class index is stored in this list
			ArrayList<Integer> eachClassIndex = new ArrayList<Integer>();
			double eachClassValue = classes[eachClass]; // value of each class

			for (int eachIndex = 0; eachIndex < arrayLength; eachIndex++) {

				// Identify the index associated with the class
				if (array[eachIndex] == eachClassValue)
					eachClassIndex.add(eachIndex);
			}

			int eachClassSize = eachClassIndex.size();
			for (int eachIndices = 0; eachIndices < eachClassSize; eachIndices++) {

				Random random = new Random();
				// Randomly select an index of this class and store it in targetIndexArray
				targetIndexArray[index] = eachClassIndex.get(random.nextInt(eachClassSize));
				index++;
			}
		}

		// Every entry is a row index into the input array. Duplicates are allowed.
		return targetIndexArray;

	}

	@Override
	public double[] query(double[][] queryFeatures) throws ZMLException {

		// A null input returns null. fit relies on this when it is called without query features.
		if (queryFeatures != null) {

			// Reads the first row, so a non-null query must have at least one row.
			if (featureSize != queryFeatures[0].length)
				throw new ZMLException(2903,
						"Training points number of features does not match with query points features");

			double[][] copyOfQueryFeatures;

			if (zeroVarianceFeatureIndices.isEmpty())
				copyOfQueryFeatures = queryFeatures;
			else
				copyOfQueryFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, queryFeatures);

			return randomForestQuery(copyOfQueryFeatures, randomForestList);
		}
		return null;

	}
	
	/**
	 * Predicts one point by majority vote over the trees. A null point gives NaN.
	 */
	@Override
	public double query(double[] queryFeature) throws ZMLException {
		if (queryFeature != null) {

			double[] dTreeQueries = new double[randomForestList.size()];

			int index = 0; // starting index for storing queries from each tree

			if (featureSize != queryFeature.length)
				throw new ZMLException(2903,
						"Training points number of features does not match with query point features");

			// Zero-variance columns are dropped while keeping column order. Example: 4 features
			// with column 1 removed turns [q0,q1,q2,q3] into [q0,q2,q3].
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
				dTreeQueries[index] = decisionTree.queryWOCheck(eachDTree, TargetType.ORDINAL, newDataPoint);
				index++;
			}

			return MathUtils.mode(dTreeQueries);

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
		// This uses the stored list's size, not the nTrees field.
		int nTrees = randomForest.size();
		double[][] dTreeQueries = new double[nTrees][queryFeaturesSize];

		DecisionTree decisionTree = new DecisionTree();
		int index = 0;
		for (TreeNode eachDTree : randomForest) {
			// Each row holds one tree's predictions for all query rows, so the matrix is trees ×
			// rows. After the transpose it is rows × trees, and each row is voted on.
			dTreeQueries[index] = decisionTree.queryWOCheck(eachDTree, TargetType.ORDINAL, queryFeatures);
			index++;
		}
		// store similar indexes as same array. i.e., all t1 value followed by t2

		dTreeQueries = MatrixUtils.transpose(dTreeQueries);

		double[] randomForestQuery = new double[queryFeaturesSize];
		for (int eachQuery = 0; eachQuery < queryFeaturesSize; eachQuery++)
			randomForestQuery[eachQuery] = MathUtils.mode(dTreeQueries[eachQuery]);

		return randomForestQuery;
	}

	@Override
	public double[][] randomForestPredictedProbability(double[][] queryFeatures) throws ZMLException {

		// Check for dimension mismatch between randomForest training
		// features and query features.
		// Unlike query, there is no null check. queryFeatures must be non-null and have at least
		// one row.
		if (featureSize != queryFeatures[0].length)
			throw new ZMLException(2903,
					"Training points number of features does not match with query points features");

		double[][] copyOfQueryFeatures;

		if (zeroVarianceFeatureIndices.isEmpty())
			copyOfQueryFeatures = queryFeatures;
		else
			copyOfQueryFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, queryFeatures);

		List<HashMap<Double, Double>> randomForestPredictedProbability = randomForestPredictedProbability(
				copyOfQueryFeatures, randomForestList);

		// feature-wise predicted probabilities are stored as arrays in this array.
		double[][] predictionProbabilities = new double[copyOfQueryFeatures.length][];

		int index = 0;// starting index for predProba

		List<Double> sortedKeySet = null;

		double[] eachFeaturePredProba = null;

		// Each row's columns follow the ascending class labels present in that row's map. A label
		// missing from the map gets no column, so rows can differ in length.
		for (HashMap<Double, Double> eachPredProba : randomForestPredictedProbability) {

			// sort the keys inside each predicted probability map
			sortedKeySet = new ArrayList<Double>(eachPredProba.keySet());
			Collections.sort(sortedKeySet);
			int size = sortedKeySet.size();
			eachFeaturePredProba = new double[size];
			for (int eachFeatureIndex = 0; eachFeatureIndex < size; eachFeatureIndex++)
				eachFeaturePredProba[eachFeatureIndex] = eachPredProba.get(sortedKeySet.get(eachFeatureIndex));
			predictionProbabilities[index] = eachFeaturePredProba;
			index++;
		}

		return predictionProbabilities;

	}

	/**
	 * A helper method to find the predicted probability for the entire dataFrame
	 * for a model built by Random Forest
	 * 
	 * @param queryFeatures: dataFrame to be queried
	 * @param randomForest:  random forest model
	 * @return predicted probability on each feature in the dataFrame
	 * @throws ZMLException
	 */
	private List<HashMap<Double, Double>> randomForestPredictedProbability(double[][] queryFeatures,
			List<TreeNode> randomForest) throws ZMLException {

		int queryFeaturesSize = queryFeatures.length;
		int nTrees = randomForest.size();
		// Per query row, this holds class label to summed probability. overallClassCount holds how
		// many trees reported that label.
		List<HashMap<Double, Double>> overallRForest = null;
		List<HashMap<Double, Integer>> overallClassCount = new ArrayList<HashMap<Double, Integer>>();
		DecisionTree decisionTree = new DecisionTree();
		// The first tree seeds the sums, so each label it reports starts with a count of 1. Later
		// trees start from index 1.
		overallRForest = decisionTree.getPredProbaWOCheck(randomForest.get(0), queryFeatures);
		HashMap<Double, Integer> classCount = null;

		for (int eachQueryFeatureIndex = 0; eachQueryFeatureIndex < queryFeaturesSize; eachQueryFeatureIndex++) {

			HashMap<Double, Double> eachQueryMap = overallRForest.get(eachQueryFeatureIndex);

			classCount = new HashMap<Double, Integer>();

			for (Double eachTarget : eachQueryMap.keySet())
				classCount.put(eachTarget, 1);

			overallClassCount.add(classCount);

		}

		for (int eachTreeIndex = 1; eachTreeIndex < nTrees; eachTreeIndex++) {

			List<HashMap<Double, Double>> eachTreePredProbs = decisionTree
					.getPredProbaWOCheck(randomForest.get(eachTreeIndex), queryFeatures);

			for (int eachQueryFeatureIndex = 0; eachQueryFeatureIndex < queryFeaturesSize; eachQueryFeatureIndex++) {

				HashMap<Double, Double> eachFeatureMap = new HashMap<Double, Double>(
						eachTreePredProbs.get(eachQueryFeatureIndex));

				HashMap<Double, Double> currentFeatureMap = new HashMap<Double, Double>(
						overallRForest.get(eachQueryFeatureIndex));

				HashMap<Double, Integer> currentClassCount = new HashMap<Double, Integer>(
						overallClassCount.get(eachQueryFeatureIndex));

				for (Map.Entry<Double, Double> mapEntry : eachFeatureMap.entrySet()) {

					// A label seen before adds to its sum and count. A new label starts at this
					// tree's value with count 1.
					if (currentFeatureMap.containsKey(mapEntry.getKey())) {

						currentFeatureMap.put(mapEntry.getKey(),
								currentFeatureMap.get(mapEntry.getKey()) + mapEntry.getValue());

						currentClassCount.put(mapEntry.getKey(), currentClassCount.get(mapEntry.getKey()) + 1);

					} else {

						currentFeatureMap.put(mapEntry.getKey(), mapEntry.getValue());
						currentClassCount.put(mapEntry.getKey(), 1);
					}

				}

				overallRForest.set(eachQueryFeatureIndex, currentFeatureMap);

				overallClassCount.set(eachQueryFeatureIndex, currentClassCount);

			}

		}

		// The mean is over the trees that reported the label, not over all trees. Example: 0.6 and
		// 0.8 from two trees, with a third tree silent, gives 1.4 / 2 = 0.7.
		for (int eachIndex = 0; eachIndex < queryFeaturesSize; eachIndex++) {

			HashMap<Double, Double> eachPredProba = overallRForest.get(eachIndex);
			HashMap<Double, Integer> eachClassCount = overallClassCount.get(eachIndex);

			for (Map.Entry<Double, Integer> classCountEntry : eachClassCount.entrySet()) {

				eachPredProba.put(classCountEntry.getKey(),
						eachPredProba.get(classCountEntry.getKey()) / classCountEntry.getValue());
			}
		}

		return overallRForest;
	}

	@Override
	public HashMap<Integer, Double> randomForestFeatureImportance() throws ZMLException {

		int nTrees = randomForestList.size();

		// Create an instance of DecisionTree class to get feature importances
		DecisionTree tree = new DecisionTree().setZeroVarianceFeatureIndices(this.zeroVarianceFeatureIndices);

		// Initialize the importance of each feature to zero
		HashMap<Integer, Double> featureImportanceMap = new HashMap<Integer, Double>();

		for (int eachFeatureIndex = 0; eachFeatureIndex < featureSize; eachFeatureIndex++) {
			// Seeding every index with 0.0 lets the accumulation below add to an existing value.
			featureImportanceMap.put(eachFeatureIndex, 0.0);
		}

		// Cumulate feature importance from all trees
		for (TreeNode decisionTree : randomForestList) {

			// Get feature importance for each decision tree

			HashMap<Integer, Double> eachFeatureImpMap = tree.getFeatureImportance(decisionTree, TargetType.ORDINAL,
					featureSize);

			// Update the cumulative importance of each feature
			for (Map.Entry<Integer, Double> eachFeatureImp : eachFeatureImpMap.entrySet())
				featureImportanceMap.put(eachFeatureImp.getKey(),
						featureImportanceMap.get(eachFeatureImp.getKey()) + eachFeatureImp.getValue());
		}

		// Average the importance of each feature over all trees
		for (int eachFeatureIndex = 0; eachFeatureIndex < featureSize; eachFeatureIndex++)
			featureImportanceMap.put(eachFeatureIndex, featureImportanceMap.get(eachFeatureIndex) / nTrees);

		// Return the feature importance map
		return featureImportanceMap;
	}

}
