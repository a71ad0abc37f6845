package zml.lib.learning.decisiontree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import zml.lib.exception.ParameterException;
import zml.lib.exception.ZMLException;
import zml.lib.modelexplainability.ExplainableModel;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;
import zml.lib.utils.performance.PerformanceMetrics;

/**
 * A single CART tree for classification (ORDINAL) or regression (CONTINUOUS). Training drops
 * constant columns, and every query drops the same columns so node feature indices line up.
 */
public class DecisionTree extends ExplainableModel
{
    private int noOfTrainFeatures;

    /**
     * This stays NaN until an ORDINAL fit; a CONTINUOUS fit sets regressionRMSE instead.
     */
    private double classificationAccuracy = Double.NaN;

    private double regressionRMSE = Double.NaN;

    /**
     * Only fit reads this, and validation requires it to be at least 1.
     */
    private Integer minSamplesSplit = 2;

    private Integer maxDepth = 100;

    private double[] queryTarget;

    private TreeNode decisionTree;

    private List<Integer> zeroVarianceFeatureIndices;

    private TargetType targetType;

    private boolean calculatePredictionProability = false;

    private static final Random RAND = new Random();

    /**
     * Function to fit the training data into DecisionTree
     * <p> Parameters are validated.
     * To skip validation use {@link #fit(double[][], double[], TargetType, double[][], boolean)} with validate as false
     * </p>
     * <p> No query points are predicted
     * To predict query points then use {@link #fit(double[][], double[], TargetType, double[][], boolean)}
     * </p>
     *
     * @param features Training Features
     * @param target Training target
     * @param targetType Target type i.e Ordinal/Continuous
     *
     * @throws ZMLException
     *
     * @see #fit(double[][], double[], TargetType, double[][], boolean)
     */
    public void fit(double[][] features, double[] target, TargetType targetType) throws ZMLException
    {
        // This validates the parameters, predicts nothing, and discards the null returned for the
        // absent query points.
        fit(features, target, targetType, null, true);
    }

    /**
     * Method to fit the training data under DecisionTree learning method
     * <p> It creates the decision Tree with training data using CART (Classification & Regression Tree)
     * decisionTreeBuilder method with the configured minSamplesSplit and maxDepth values</p>
     * <p> After building decision tree, calculates training accuracy (or RMSE) and output for given query points</p>
     *
     * <p> To get different Query point, use {@link #eachQuery(TreeNode, TargetType, double[])} or
     * {@link #query(double[][])} </p>
     * <p>To Validate input parameters, pass <i>validate</i> as true else false</p>
     *
     * @param features Training Features
     * @param target Training target
     * @param queryFeatures Query objects to be predicted
     * @param validate boolean flag to True for Parameter Validation, False otherwise
     * @param targetType Target Type i.e Continuous or Ordinal (Regression or Classification)
     * @return Predicted values of query points
     *
     * @throws ZMLException
     * <ol>
     *    <li> 2900: minSamplesSplit cannot be less than 1</li>
     *    <li> 2901: maxDepth cannot be less than 1</li>
     *    <li> 2902: all training features are of zero variance</li>
     * </ol>
     *
     * @see #eachQuery(TreeNode, TargetType, double[])
     * @see #query(double[][])
     * @see #query(double[])
     */
    public double[] fit(double[][] features, double[] target, TargetType targetType, double[][] queryFeatures, boolean validate) throws ZMLException
    {
        this.targetType = targetType;

        if (validate)
        {
            if (minSamplesSplit < 1)
            {
                throw new ParameterException(2900, "minSamplesSplit must be greater than 1");
            }

            if (maxDepth < 1)
            {
                throw new ParameterException(2901, "maxDepth must be greater than 1 ");
            }
        }

        // An empty training matrix fails here at features[0].
        noOfTrainFeatures = features[0].length;

        List<Integer> zeroVarianceFeatureIndices = new ArrayList<>();

        for (int eachFeature = 0; eachFeature < noOfTrainFeatures; eachFeature++)
        {
            // A column is dropped only when its standard deviation over all training rows is
            // exactly 0.
            if (new BasicStatistics(MatrixUtils.getColumn(features, eachFeature)).getStandardDeviation() == 0)
            {
                zeroVarianceFeatureIndices.add(eachFeature);
            }
        }

        // This throws 2902 when every column is constant, leaving nothing to split on.
        if (zeroVarianceFeatureIndices.size() == features[0].length)
        {
            throw new ZMLException(2902, "All training features are of zero variance, hence " +
                    "Decision Tree cannot be formed");
        }


        this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;

        double[][] featuresCopy;

        // From here on, node feature indices count columns of the reduced matrix, so index 2 means
        // the third remaining column, not the third original one, until restoreFeatureIndices.
        if (!this.zeroVarianceFeatureIndices.isEmpty())
        {
            featuresCopy = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, features);
        }
        else
        {
            featuresCopy = features;
        }

        // Build Decision Tree
        decisionTree = dTreeBuilder(featuresCopy, target, minSamplesSplit, maxDepth, this.targetType, validate);

        // This must run after the tree is built and before any probability query, because leaf
        // probability maps are only filled here and stay null otherwise.
        if (this.targetType.equals(TargetType.ORDINAL))
        {
            calculatePredictedProbability(decisionTree);
        }

        // Training accuracy or RMSE is measured on the same rows the tree was grown on.
        double[] trainingQuery = queryWOCheck(decisionTree, this.targetType, featuresCopy);

        if (this.targetType.equals(TargetType.ORDINAL))
        {
            classificationAccuracy = classificationAccuracyPercentage(target, trainingQuery);
        }
        else
        {
            regressionRMSE = PerformanceMetrics.rmse(target, trainingQuery);
        }

        // This returns null when queryFeatures is null.
        return query(queryFeatures);
    }

    /**
     *
     * Builds Decision tree based on CART (Classification and Regression Tree) method
     * <p> For Classification scenario, uses <i>Mode</i> of training target Class Label at each leaf</p>
     * <p> For Regression scenario, uses <i>Mean</i> of training target at each leaf</p>
     *
     * <p> minSamplesSplit is of type Integer, by default its 2 </p>
     * <p>This tunable parameter is used as stopping criteria for the decision tree.
     * When the number of training samples at a node
     * is less than the given minSamplesSplit value, then tree is not split further</p>
     * <p> This is to avoid the decision tree overfitting to training data, when few training samples are left at a node </p>
     *
     * <p> maxDepth is of type Integer, by default it is 100
     * <p> This tunable parameter is used as another stopping criteria for the decision tree.
     * When the depth of decision tree exceeds the given maxDepth value, tree is not split further</p>
     * <p> This is to avoid the decision tree overfitting to training data</p>

     *
     * @param features Features type 2D array
     * @param target Target type double array
     * @param minSamplesSplit Positive Integer with default value 2
     * @param maxDepth Positive Integer with default value as 100
     * @param targetType Target Type i.e Ordinal/Continuous
     *
     * @return Decision Tree as Tree built using CART (Classification And Regression Tree) method
     *
     * @throws ZMLException
     * <ol>
     *     <li>2920: Target contains only one class. Decision Tree requires at least 2 classes for classification</li>
     * </ol>
     *
     */
    public TreeNode dTreeBuilder(double[][] features, double[] target, int minSamplesSplit, int maxDepth, TargetType targetType, boolean validate) throws ZMLException
    {
        int depth = 0;
        int n = features.length;
        // Row indices 0 to n-1; each child receives a subset of them.
        int[] rowIndices = new int[n];

        for (int index = 0; index < n; index++)
        {
            rowIndices[index] = index;
        }

        int globalMaxClass = 0;

        // Labels are cast to int and OrdinalNode gets globalMaxClass + 1 slots, so labels 0, 2 and
        // 5 give 6 slots. globalMaxClass starts at 0, so it is never negative.
        if (targetType == TargetType.ORDINAL)
        {
            boolean hasMultipleClasses = false;

            for (int i = 0; i < target.length; i++)
            {
                int val = (int) target[i];
                globalMaxClass = Math.max(globalMaxClass, val);
                if (!hasMultipleClasses && target[i] != target[0])
                {
                    hasMultipleClasses = true;
                }
            }

            // Without validation, a single-class target is accepted and a tree is still built.
            if (!hasMultipleClasses && validate)
            {
                throw new ZMLException(2920, "Target contains only one class. Decision Tree " +
                        "requires at least 2 classes for classification.");
            }
        }

        return buildTree(features, target, rowIndices, minSamplesSplit, maxDepth, globalMaxClass, decisionTree, targetType, depth);
    }

    private TreeNode buildTree(double[][] features, double[] target, int[] rowIndices, int minSamplesSplit, int maxDepth, int globalMaxClass, TreeNode currentNode, TargetType targetType, int depth) throws ZMLException
    {
        DecisionTreeNode node = targetType.equals(TargetType.ORDINAL) ? new OrdinalNode(globalMaxClass + 1) : new ContinuousNode();

        // This replaces the incoming currentNode argument, so any tree passed in is not reused.
        currentNode = new TreeNode(node);

        int dataSize = rowIndices.length;
        int noOfFeatures = features[0].length;

        double[] parentTargets = new double[dataSize];

        for (int targetIndex = 0; targetIndex < dataSize; targetIndex++)
        {
            parentTargets[targetIndex] = target[rowIndices[targetIndex]];
        }

        // Depth is compared with >, so nodes at depth maxDepth still split and leaves can sit at
        // depth maxDepth + 1. With maxDepth 1, the root and its children both split.
        if (dataSize < minSamplesSplit || depth > maxDepth)
        {
            double leafValue = targetType.equals(TargetType.ORDINAL) ? mode(parentTargets) : new BasicStatistics(parentTargets).getMean();

            DecisionTreeLeaf leafNode = new DecisionTreeLeaf();
            leafNode.setTarget(leafValue);

            TreeNode currentLeaf = new TreeNode(leafNode);
            currentNode.add(currentLeaf);

            return currentLeaf;
        }

        double parentImpurity = targetType.equals(TargetType.CONTINUOUS) ? new BasicStatistics(parentTargets).getVariance() : OrdinalNode.entropy(parentTargets, globalMaxClass);

        // Both start values sit below any real gain. If no threshold beats them, the quality stays
        // negative and the check after the loop turns this node into a leaf.
        Double bestQualityOfDecision = targetType.equals(TargetType.ORDINAL) ? -1.0 : Double.NEGATIVE_INFINITY;
        node.setQualityOfDecision(bestQualityOfDecision);

        // The square root is truncated: 10 features give 3 sampled per node, and 1 to 3 features
        // give 1.
        int sampledFeatureSize = (int) Math.sqrt(noOfFeatures);
        int[] sampledFeatureIndices;

        // Root splits on the feature with the lowest standard deviation; deeper nodes use a random subset of sqrt(n) features
        if (depth == 0)
        {
            if (noOfFeatures > 1)
            {
                List<Double> variance = new ArrayList<>();

                for (int eachFeature = 0; eachFeature < noOfFeatures; eachFeature++)
                {
                    variance.add(new BasicStatistics(MatrixUtils.getColumn(features, eachFeature)).getStandardDeviation());
                }

                // On a tie for the smallest standard deviation, indexOf returns the first column.
                // The deviation is taken over all rows of the matrix, which at depth 0 are exactly
                // this node's rows.
                sampledFeatureIndices = new int[]{variance.indexOf(Collections.min(variance))};
            }
            else
            {
                sampledFeatureIndices = new int[]{0};
            }
        }
        else
        {
            // This draws distinct column indices from an unbounded random stream. It ends because
            // sampledFeatureSize never exceeds noOfFeatures. RAND is static and unseeded, so below
            // the root the chosen features, and with them the tree, can differ between fits of the
            // same data.
            sampledFeatureIndices = RAND.ints(0, noOfFeatures).distinct().limit(sampledFeatureSize).toArray();
        }

        int[] bestLeftIndices = null;
        int[] bestRightIndices = null;

        for (int eachFeatureIndex : sampledFeatureIndices)
        {
            double[] featureColumn = new double[dataSize];

            for (int index = 0; index < dataSize; index++)
            {
                featureColumn[index] = features[rowIndices[index]][eachFeatureIndex];
            }

            Integer[] sortedIdx = new Integer[dataSize];

            for (int index = 0; index < dataSize; index++)
            {
                sortedIdx[index] = index;
            }

            // This sorts positions within this node, not training row indices; each sortedIdx
            // value indexes both featureColumn and rowIndices.
            Arrays.sort(sortedIdx, (a, b) -> Double.compare(featureColumn[a], featureColumn[b]));

            // This resets the running left/right statistics to the whole node before each
            // feature's sweep. updateLeft then moves one sample at a time from the right side to
            // the left.
            node.init(parentTargets);

            int[] leftIndices = new int[dataSize];
            int leftCount = 0;

            // The loop stops one short of the end, so the right side always keeps at least one
            // sample.
            for (int thresholdIndex = 0; thresholdIndex < dataSize - 1; thresholdIndex++)
            {
                int sortedPos = sortedIdx[thresholdIndex];
                int realIndex = rowIndices[sortedPos];

                node.updateLeft(target[realIndex]);
                leftIndices[leftCount++] = realIndex;

                // currentVal becomes the threshold, and eachQuery sends values <= threshold left,
                // which matches exactly the rows already moved left. For example, sorted values 1,
                // 2, 2, 5 give thresholds 1 (1 row left) and 2 (3 rows left); the gap between the
                // two 2s is skipped.
                double currentVal = featureColumn[sortedPos];

                // Only split between distinct feature values
                if (currentVal == featureColumn[sortedIdx[thresholdIndex + 1]])
                {
                    continue;
                }

                int rightCount = dataSize - leftCount;
                double qualityOfDecision = node.qualityOfDecision(parentImpurity, leftCount, rightCount);

                // The strict comparison keeps the first best split found, so ties favour the
                // earlier sampled feature and the lower threshold.
                if (qualityOfDecision > bestQualityOfDecision)
                {
                    node.setThreshold(currentVal)
                            .setFeatureIndex(eachFeatureIndex)
                            .setQualityOfDecision(qualityOfDecision);

                    bestQualityOfDecision = qualityOfDecision;

                    // leftIndices is overwritten by later thresholds, so the best left side is
                    // copied here. Both arrays hold row indices into the full training matrix, not
                    // positions within this node.
                    bestLeftIndices = Arrays.copyOf(leftIndices, leftCount);
                    bestRightIndices = new int[rightCount];

                    int rightIndex = 0;

                    for (int index = thresholdIndex + 1; index < dataSize; index++)
                    {
                        bestRightIndices[rightIndex++] = rowIndices[sortedIdx[index]];
                    }
                }
            }
        }

        // This is set before the leaf check, so it is filled whether or not this node splits.
        node.setProbability(node.probability(parentTargets));

        // A split needs a positive quality and both index sets. Otherwise the node becomes a leaf
        // holding the mode for classification or the mean for regression.
        if (node.getQualityOfDecision() <= 0 || bestLeftIndices == null || bestRightIndices == null)
        {
            double leafValue = targetType.equals(TargetType.ORDINAL) ? mode(parentTargets) : new BasicStatistics(parentTargets).getMean();

            DecisionTreeLeaf leafNode = new DecisionTreeLeaf();
            leafNode.setTarget(leafValue);

            TreeNode currentLeaf = new TreeNode(leafNode);
            currentNode.add(currentLeaf);

            return currentLeaf;
        }

        // The left subtree is added first and the right last. eachQuery and eachPredProba take
        // getFirstChild as the <= side and getLastChild as the > side.
        TreeNode leftSubTree = buildTree(features, target, bestLeftIndices, minSamplesSplit, maxDepth, globalMaxClass, currentNode, targetType, depth + 1);
        currentNode.add(leftSubTree);

        TreeNode rightSubTree = buildTree(features, target, bestRightIndices, minSamplesSplit, maxDepth, globalMaxClass, currentNode, targetType, depth + 1);
        currentNode.add(rightSubTree);

        return currentNode;
    }

    /**
     * Method returns the Feature Importance for each training Feature
     * <p> Feature Importance is calculated using Information Gain method
     * </p>
     *
     * @return
     * Feature importance HashMap with index as feature number and information gain as its value
     */
    public HashMap<Integer, Double> getDTreeFeatureImportance() throws ZMLException
    {
        return getFeatureImportance(decisionTree, targetType, noOfTrainFeatures);
    }

    public HashMap<Integer, Double> getFeatureImportance(TreeNode decisionTree, TargetType targetType, int featureSize) throws ZMLException
    {
        if (targetType.equals(TargetType.ORDINAL))
        {
            // Every key is preset to 0.0, so features never chosen still appear and get() in the
            // sum never returns null for indices below featureSize.
            HashMap<Integer, Double> featureInformationGain = new HashMap<>();

            for (int eachFeatureIndex = 0; eachFeatureIndex < featureSize; eachFeatureIndex++)
            {
                featureInformationGain.put(eachFeatureIndex, 0.0);
            }

            calculateFeatureImportance(decisionTree, featureInformationGain);

            return featureInformationGain;
        }
        else
        {
            throw new ZMLException(2928, "Feature importance is not applicable for regression ");
        }
    }

    /**
     * This adds each inner node's quality to its feature's slot. The cast to OrdinalNode limits it
     * to classification trees.
     */
    private void calculateFeatureImportance(TreeNode node, HashMap<Integer, Double> infoGainMap) throws ZMLException
    {
        if (!node.isLeaf())
        {
            OrdinalNode currentNode = (OrdinalNode) node.getUserObject();

            int featureIndex = originalFeatureIndex(currentNode.getFeatureIndex());

            infoGainMap.put(featureIndex, infoGainMap.get(featureIndex) + currentNode.getQualityOfDecision());

            calculateFeatureImportance(node.getFirstChild(), infoGainMap);
            calculateFeatureImportance(node.getLastChild(), infoGainMap);
        }
    }

    /**
     * Method calculates predicted probability for each class at leaf node
     * <p> Class probabilities of the inner nodes are accumulated from the root downwards. At a leaf, the
     * accumulated probabilities of its parent plus one for the leaf's target class are divided by the
     * leaf level plus one</p>
     *
     * @param node Decision TreeNode
     * @throws ZMLException
     */
    private void calculatePredictedProbability(TreeNode node) throws ZMLException
    {
        if (node.isLeaf())
        {
            // A leaf reads its parent's map. By this point that map holds the parent's own class
            // probabilities plus those of every inner node above it except the root, added on the
            // way down.
            OrdinalNode ordinalNode = (OrdinalNode) node.getParentNode().getUserObject();
            HashMap<Double, Double> ordinalNodeMap = ordinalNode.getProbability();
            DecisionTreeLeaf leaf = (DecisionTreeLeaf) node.getUserObject();
            int nodeLevel = node.getLevel() + 1;

            HashMap<Double, Double> targetLeafMap = new HashMap<>();

            for (Map.Entry<Double, Double> entryMap : ordinalNodeMap.entrySet())
            {
                // For example, with getLevel() 2 and a parent map holding 1.3 for the leaf's
                // class, that class gets (1.3 + 1) / 3 ≈ 0.77, and a class holding 0.4 gets 0.4 /
                // 3 ≈ 0.13. Only classes present in the parent map get an entry.
                targetLeafMap.put(entryMap.getKey(), (((leaf.getTarget().equals(entryMap.getKey()) ? 1 : 0) + entryMap.getValue()) / nodeLevel));
            }

            leaf.setProbability(targetLeafMap);
        }
        else if (node.getParentNode() == null)
        {
            // The root's map is left as it is; only nodes below the root add their parent's map
            // into their own.
            calculatePredictedProbability(node.getFirstChild());
            calculatePredictedProbability(node.getLastChild());
        }
        else
        {
            OrdinalNode parentNode = (OrdinalNode) node.getParentNode().getUserObject();
            OrdinalNode currentNode = (OrdinalNode) node.getUserObject();

            HashMap<Double, Double> currentNodeMap = currentNode.getProbability();
            HashMap<Double, Double> parentNodeMap = parentNode.getProbability();


            // This adds into the node's own map in place, so running the method twice on the same
            // tree sums everything again. fit calls it exactly once for each newly built tree.
            for (Map.Entry<Double, Double> eachHashmapKey : parentNodeMap.entrySet())
            {
                if (currentNodeMap.containsKey(eachHashmapKey.getKey()))
                {
                    currentNodeMap.put(eachHashmapKey.getKey(), currentNodeMap.get(eachHashmapKey.getKey()) + eachHashmapKey.getValue());
                }
                else
                {
                    currentNodeMap.put(eachHashmapKey.getKey(), eachHashmapKey.getValue());
                }
            }

            currentNode.setProbability(currentNodeMap);

            if (node.children() != null)
            {
                calculatePredictedProbability(node.getFirstChild());
                calculatePredictedProbability(node.getLastChild());
            }
        }
    }

    /**
     * Returns target for query points
     * <p> Zero variance training features are removed from the query points before prediction </p>
     * <p> To predict a single point, use {@link #query(double[])} </p>
     *
     * @return Predicted Target, or null if features is null
     */

    public double[] query(double[][] features) throws ZMLException
    {
        if (features != null)
        {
            // An empty array fails at features[0]. The width is compared before zero-variance
            // columns are dropped.
            if (noOfTrainFeatures != features[0].length)
            {
                throw new ZMLException(2903, "Training points number of features does not match with query points features");
            }

            double[][] copyOfQueryFeatures;

            // This must drop the same columns as fit, or node feature indices point at the wrong
            // values.
            if (!zeroVarianceFeatureIndices.isEmpty())
            {
                copyOfQueryFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, features);
            }
            else
            {
                copyOfQueryFeatures = features;
            }

            return queryWOCheck(decisionTree, targetType, copyOfQueryFeatures);
        }

        return null;
    }

    public double query(double[] dataPoint) throws ZMLException
    {
        if (dataPoint != null)
        {

            if (noOfTrainFeatures != dataPoint.length)
            {
                throw new ZMLException(2903, "Training points number of features does not match with query point features");
            }

            // This performs the same column removal as the matrix overload, done by hand for one
            // point.
            int sizeOfNewDataPoint = noOfTrainFeatures - zeroVarianceFeatureIndices.size();

            double[] newDataPoint = new double[sizeOfNewDataPoint];

            int eachIndex = 0;
            for (int eachFeatureIndex = 0; eachFeatureIndex < noOfTrainFeatures; eachFeatureIndex++)
            {
                if (!zeroVarianceFeatureIndices.contains(eachFeatureIndex))
                {
                    newDataPoint[eachIndex] = dataPoint[eachFeatureIndex];
                    eachIndex++;
                }
            }

            return eachQuery(decisionTree, targetType, newDataPoint);
        }

        return Double.NaN;
    }


    public double[] queryWOCheck(TreeNode tree, TargetType targetType, double[][] features) throws ZMLException
    {
        int featuresSize = features.length;

        double[] queryTarget = new double[featuresSize];

        for (int eachQuery = 0; eachQuery < featuresSize; eachQuery++)
        {
            queryTarget[eachQuery] = eachQuery(tree, targetType, features[eachQuery]);
        }

        return queryTarget;
    }

    public double queryWOCheck(TreeNode tree, TargetType targetType, double[] feature) throws ZMLException
    {
        return eachQuery(tree, targetType, feature);
    }

    /**
     * Method performs prediction for each query sample
     * <p> It uses recursion method to traversve through decision tree and performs prediction </p>
     *
     * <p>(i) if the current node is leaf node then return target value at leaf node<br>
     * (ii) if the current node has children then extract feature at given node index<br>
     * and compare feature value with threshold value at current node<br>
     * (iii) if feature value is less than or equal to threshold than traverse through left child
     * else traverse throw right child<br>
     * (iv) continue this process till leaf node is reached</p>
     *
     * @param tree Decision Tree
     * @param targetType Target Type whether Ordinal or Continuous
     * @param eachSample Each sample to be predicted
     * @return Predicted value for query sample
     * @see DecisionTree#fit(double[][], double[], TargetType, double[][], boolean)
     */
    protected double eachQuery(TreeNode tree, TargetType targetType, double[] eachSample) throws ZMLException
    {
        if (targetType.equals(TargetType.ORDINAL))
        {
            if (tree.isLeaf())
            {
                DecisionTreeLeaf currentLeaf = (DecisionTreeLeaf) tree.getUserObject();
                return currentLeaf.getTarget();
            }

            OrdinalNode currentNode = (OrdinalNode) tree.getUserObject();

            double featureValue = eachSample[currentNode.getFeatureIndex()];
            double featureThreshold = currentNode.getThreshold();

            // A NaN feature value fails both comparisons, so the method falls through and returns
            // NaN.
            if (featureValue <= featureThreshold)
            {
                return eachQuery(tree.getFirstChild(), targetType, eachSample);
            }
            else if (featureValue > featureThreshold)
            {
                return eachQuery(tree.getLastChild(), targetType, eachSample);
            }
        }
        else
        {
            if (tree.isLeaf())
            {
                DecisionTreeLeaf currentLeaf = (DecisionTreeLeaf) tree.getUserObject();
                return currentLeaf.getTarget();
            }

            ContinuousNode currentNode = (ContinuousNode) tree.getUserObject();

            double featureValue = eachSample[currentNode.getFeatureIndex()];
            double featureThreshold = currentNode.getThreshold();

            if (featureValue <= featureThreshold)
            {
                return eachQuery(tree.getFirstChild(), targetType, eachSample);
            }
            else if (featureValue > featureThreshold)
            {
                return eachQuery(tree.getLastChild(), targetType, eachSample);
            }
        }

        return Double.NaN;
    }


    public List<HashMap<Double, Double>> getDTreePredictedProbability(double[][] features) throws ZMLException
    {
        if (features != null)
        {
            if (noOfTrainFeatures != features[0].length)
            {
                throw new ZMLException(2903, "Training points number of features does not match with query points features");
            }

            double[][] copyOfQueryFeatures;

            if (!zeroVarianceFeatureIndices.isEmpty())
            {
                copyOfQueryFeatures = MatrixUtils.removeColumns(zeroVarianceFeatureIndices, features);
            }
            else
            {
                copyOfQueryFeatures = features;
            }

            return getPredProbaWOCheck(decisionTree, copyOfQueryFeatures);
        }

        return null;
    }

    public List<HashMap<Double, Double>> getPredProbaWOCheck(TreeNode tree, double[][] features) throws ZMLException
    {
        int featuresSize = features.length;

        List<HashMap<Double, Double>> eachPredHashMap = new ArrayList<>();

        for (int eachQuery = 0; eachQuery < featuresSize; eachQuery++)
        {
            eachPredHashMap.add(eachPredProba(tree, features[eachQuery]));
        }

        return eachPredHashMap;
    }

    private HashMap<Double, Double> eachPredProba(TreeNode tree, double[] eachSample) throws ZMLException
    {
        if (tree.isLeaf())
        {
            DecisionTreeLeaf currentLeaf = (DecisionTreeLeaf) tree.getUserObject();

            // This is null unless calculatePredictedProbability ran, which fit does only for
            // ORDINAL trees.
            return currentLeaf.getProbability();
        }

        OrdinalNode currentNode = (OrdinalNode) tree.getUserObject();

        double featureValue = eachSample[currentNode.getFeatureIndex()];
        double featureThreshold = currentNode.getThreshold();

        // As in eachQuery, a NaN feature value fails both comparisons and returns null.
        if (featureValue <= featureThreshold)
        {
            return eachPredProba(tree.getFirstChild(), eachSample);
        }
        else if (featureValue > featureThreshold)
        {
            return eachPredProba(tree.getLastChild(), eachSample);
        }

        return null;
    }

    // Majority vote over the targets
    private double mode(double[] target)
    {
        // A per-class tally; on a tie, the class that reached the top count first wins.
        return MathUtils.mode(target);
    }

    public static double classificationAccuracyPercentage(double[] groundTruth, double[] predicted) throws ZMLException
    {
        if (groundTruth != null && predicted != null)
        {
            if (groundTruth.length == predicted.length)
            {
                // The result is a percentage from 0 to 100: 45 matches out of 50 give 90.0. Empty
                // arrays give 0 / 0 = NaN.
                double size = groundTruth.length;

                double count = 0;

                for (int eachValueIterator = 0; eachValueIterator < size; eachValueIterator++)
                {
                    if (groundTruth[eachValueIterator] == predicted[eachValueIterator])
                    {
                        count += 1.0;
                    }
                }

                return (count / size) * 100;
            }
            else
            {
                throw new ZMLException(2904, "ground truth and predicted array length is not same ");
            }
        }
        else
        {
            return Double.NaN;
        }
    }

    public double regressionPrediction(double[] features) throws ZMLException
    {
        return query(features);
    }

    public int classificationPrediction(double[] features) throws ZMLException
    {
        // The int cast truncates, and a NaN prediction becomes 0.
        return (int) query(features);
    }

    public int[] classificationPrediction(double[][] features) throws ZMLException
    {
        double[] predictions = query(features);
        int[] classificationPrediction = new int[predictions.length];

        for (int eachValue = 0; eachValue < predictions.length; eachValue++)
        {
            classificationPrediction[eachValue] = (int) predictions[eachValue];
        }

        return classificationPrediction;
    }

    @Override
    public double[] regressionPrediction(double[][] features) throws ZMLException
    {
        return query(features);
    }

    public double[] getFeatureImportance() throws ZMLException
    {
        HashMap<Integer, Double> dTreeImportance =  getDTreeFeatureImportance();

        Iterator<Integer> keySet = dTreeImportance.keySet().iterator();

        int length = dTreeImportance.size();

        double[] featureImportance = new double[length];

        for (int eachKey = 0; eachKey < length; eachKey++)
        {
            featureImportance[eachKey] = dTreeImportance.get(keySet.next());
        }

        return featureImportance;
    }

    /**
     * Output is double array containing predictions for every class at every data point.
     */
    @Override
    public double[][] getPredictionProbability(double[][] features) throws ZMLException
    {
        double[][] predictionProbabilities = new double[features.length][];

        List<HashMap<Double, Double>> predictionProbaList = getDTreePredictedProbability(features);

        List<Double> sortedKeySet = null;

        double[] eachFeaturePredProba = null;

        int index = 0;

        for(HashMap<Double, Double> eachPredProba : predictionProbaList)
        {
            // Within each row, columns follow ascending class key, so they line up across rows
            // only when every leaf map holds the same classes.
            sortedKeySet = new ArrayList<Double>(eachPredProba.keySet());

            Collections.sort(sortedKeySet);

            int size = sortedKeySet.size();

             eachFeaturePredProba = new double[size];

            for(int eachFeatureIndex = 0; eachFeatureIndex < size; eachFeatureIndex++)
            {
                eachFeaturePredProba[eachFeatureIndex] = eachPredProba.get(sortedKeySet.get(eachFeatureIndex));
            }

            predictionProbabilities[index] = eachFeaturePredProba;

            index++;
        }

        return predictionProbabilities;
    }


    /**
     * Logic
     * For every data point, take probability of every class, if 4 classes, (P1, P2, P3, P4). take average of probability of class 1, then of class 2 and so on.
     * Output is a linear double array containing one probability of every class.
     */
    @Override
    public double[] getMeanPredictionProbability(double[][] features) throws ZMLException
    {
        double[][] predictionProbability = getPredictionProbability(features);

        // Row 0's width is used for every column.
        int length = predictionProbability[0].length;

        double[] classWiseProbability = new double[length];

        for(int eachColumn = 0 ; eachColumn < length ; eachColumn ++)
        {
            double[] columnWisePosteriori = MatrixUtils.getColumn(predictionProbability, eachColumn);

            classWiseProbability[eachColumn] = new BasicStatistics(columnWisePosteriori).getMean();
        }

        return classWiseProbability;
    }

    public int getNoOfTrainFeatures()
    {
        return noOfTrainFeatures;
    }

    public DecisionTree setNoOfTrainFeatures(int noOfTrainFeatures)
    {
        this.noOfTrainFeatures = noOfTrainFeatures;
        return this;
    }

    public Integer getMinSamplesSplit()
    {
        return minSamplesSplit;
    }

    public DecisionTree setMinSamplesSplit(Integer minSamplesSplit)
    {
        this.minSamplesSplit = minSamplesSplit;
        return this;
    }

    public Integer getMaxDepth()
    {
        return maxDepth;
    }

    public DecisionTree setMaxDepth(Integer maxDepth)
    {
        this.maxDepth = maxDepth;
        return this;
    }

    public double getClassificationAccuracy()
    {
        return classificationAccuracy;
    }

    public DecisionTree setClassificationAccuracy(double classificationAccuracy)
    {
        this.classificationAccuracy = classificationAccuracy;
        return this;
    }

    public double getRegressionRMSE()
    {
        return regressionRMSE;
    }

    public DecisionTree setRegressionRMSE(double regressionRMSE)
    {
        this.regressionRMSE = regressionRMSE;
        return this;
    }

    public TreeNode getDecisionTree()
    {
        return decisionTree;
    }

    /**
     * Maps each split node's feature index back to the columns fit was given, so the root from
     * {@link #getDecisionTree()} can be queried on those columns; this tree then drops none.
     */
    public void restoreFeatureIndices()
    {
        for (Enumeration<?> nodes = decisionTree.breadthFirstEnumeration(); nodes.hasMoreElements(); )
        {
            Object node = ((TreeNode) nodes.nextElement()).getUserObject();

            if (node instanceof DecisionTreeNode)
            {
                DecisionTreeNode splitNode = (DecisionTreeNode) node;
                splitNode.setFeatureIndex(originalFeatureIndex(splitNode.getFeatureIndex()));
            }
        }

        zeroVarianceFeatureIndices = new ArrayList<>();
    }

    private int originalFeatureIndex(int featureIndex)
    {
        // The removed indices are ascending, so each one at or below the index shifts it up.
        for (int removedIndex : zeroVarianceFeatureIndices)
        {
            if (removedIndex <= featureIndex)
            {
                featureIndex++;
            }
        }

        return featureIndex;
    }

    public DecisionTree setDecisionTree(TreeNode decisionTree)
    {
        this.decisionTree = decisionTree;
        return this;
    }

    public List<Integer> getZeroVarianceFeatureIndices()
    {
        return zeroVarianceFeatureIndices;
    }

    public DecisionTree setZeroVarianceFeatureIndices(List<Integer> zeroVarianceFeatureIndices)
    {
        this.zeroVarianceFeatureIndices = zeroVarianceFeatureIndices;
        return this;
    }

    public TargetType getTargetType()
    {
        return targetType;
    }

}
