/*
 * Declares the three prediction queries a subclass must implement; each takes a matrix of feature
 * rows and may throw ZMLException.
 */
package zml.lib.modelexplainability;

import zml.lib.exception.ZMLException;

/**
 * A fitted model that ModelExplanations can query.
 */
public abstract class ExplainableModel {

	public abstract double[] regressionPrediction(double[][] features) throws ZMLException;

	public abstract double[][] getPredictionProbability(double[][] features) throws ZMLException;

	public abstract double[] getMeanPredictionProbability(double[][] features) throws ZMLException;
}
