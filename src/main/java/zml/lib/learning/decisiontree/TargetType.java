package zml.lib.learning.decisiontree;

/**
 * ORDINAL for classification, CONTINUOUS for regression.
 */
public enum TargetType {
	ORDINAL, CONTINUOUS
}
