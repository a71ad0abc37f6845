/*
 * Scores candidate splits of numeric targets by variance reduction. init stores sums over all
 * parent targets, updateLeft moves targets one at a time into the left side, and qualityOfDecision
 * gets the right side's sums by subtracting the left sums from the totals. init must run before
 * the updateLeft calls of each new split scan.
 */
package zml.lib.learning.decisiontree;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.HashMap;

public class ContinuousNode extends DecisionTreeNode {
    @VersionFieldSerializer.Since(1)
    private double totalSum;
    @VersionFieldSerializer.Since(1)
    private double totalSquaredSum;
    @VersionFieldSerializer.Since(1)
    private double leftSum;
    @VersionFieldSerializer.Since(1)
    private double leftSquaredSum;

    /**
     * Zeroing the left sums makes each new sweep start with an empty left side.
     */
    @Override
    public void init(double[] parentTargets) {
        double sum = 0;
        double squaredSum = 0;
        for(double y : parentTargets) {
            sum += y;
            squaredSum += y*y;
        }
        this.totalSum = sum;
        this.totalSquaredSum = squaredSum;
        this.leftSum = 0;
        this.leftSquaredSum = 0;
    }

    @Override
    public void updateLeft(double target) {
        leftSum += target;
        leftSquaredSum += target*target;
    }

    /**
     * Each side's variance is weighted by its degrees of freedom; with 3 left and 2 right
     * instances the weights are 2/4 and 1/4.
     */
    @Override
    public double qualityOfDecision(double parentImpurity, int leftInstances, int rightInstances) {
        int n = leftInstances + rightInstances;
        double leftImpurity = computeVariance(leftSum, leftSquaredSum, leftInstances);
        double rightVariance = computeVariance(totalSum-leftSum, totalSquaredSum-leftSquaredSum, rightInstances);
        return parentImpurity - ((double)(leftInstances-1)/(n-1))*leftImpurity - ((double)(rightInstances-1)/(n-1)) * rightVariance;
    }

    // Sample variance from running sums; zero for fewer than two instances.
    private double computeVariance(double sum, double squaredSum, int instances) {
        // This also keeps the division below from using a zero denominator when there is exactly
        // one instance.
        if(instances <= 1) return 0;
        return (squaredSum-sum*sum/instances)/(instances-1);
    }

    @Override
    public HashMap<Double, Double> probability(double[] instance) {
        return null;
    }
}
