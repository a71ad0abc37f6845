/*
 * Abstract split node for tree building: a subclass takes the parent's targets in init, moves
 * points one at a time to the left side with updateLeft, and scores the current split with
 * qualityOfDecision. The fields hold the chosen feature index, threshold, score and class
 * probabilities, with chaining setters except setProbability.
 */
package zml.lib.learning.decisiontree;

import java.util.HashMap;

public abstract class DecisionTreeNode {

	// Schema

	private int featureIndex;
	private double threshold;
	private double qualityOfDecision;
	private HashMap<Double, Double> probability;

	/**
	 * Must run before updateLeft or qualityOfDecision, since it resets the per-side state those
	 * calls read.
	 */
	public abstract void init(double[] parentTargets);
	
	public abstract void updateLeft(double delta);
	
	/**
	 * The shown subclass returns information gain, so a larger value means both sides are purer
	 * than the parent.
	 */
	public abstract double qualityOfDecision(double parentImpurity,	int leftTargetsSize, int rightTargetsSize);
	
	public abstract HashMap<Double, Double> probability(double[] data);

	// Getters and Setters

	protected int getFeatureIndex() {
		return featureIndex;
	}

	protected DecisionTreeNode setFeatureIndex(int featureIndex) {
		this.featureIndex = featureIndex;
		return this;
	}

	protected double getThreshold() {
		return threshold;
	}

	protected DecisionTreeNode setThreshold(double threshold) {
		this.threshold = threshold;
		return this;
	}

	public double getQualityOfDecision() {
		return qualityOfDecision;
	}

	public DecisionTreeNode setQualityOfDecision(double qualityOfDecision) {
		this.qualityOfDecision = qualityOfDecision;
		return this;
	}

	public HashMap<Double, Double> getProbability() {
		return probability;
	}

	public void setProbability(HashMap<Double, Double> probability) {
		this.probability = probability;
	}
}
