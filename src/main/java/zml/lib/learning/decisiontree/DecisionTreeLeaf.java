/*
 * Holds one leaf's prediction: the target value (class mode or mean) set when the leaf is built,
 * plus a per-class probability map filled afterwards for ordinal trees.
 */
package zml.lib.learning.decisiontree;

import java.util.HashMap;

public class DecisionTreeLeaf
{
    private Double target;

    /**
     * Keys are class labels; stays null for continuous targets, since only ordinal fitting sets
     * it.
     */
    private HashMap<Double, Double> probability;

    protected Double getTarget()
    {
        return target;
    }

    protected DecisionTreeLeaf setTarget(Double target)
    {
        this.target = target;
        return this;
    }

    public HashMap<Double, Double> getProbability()
    {
        return probability;
    }

    public DecisionTreeLeaf setProbability(HashMap<Double, Double> probability)
    {
        this.probability = probability;
        return this;
    }
}
