/*
 * Scores classification splits by information gain in bits, with targets read as class indices
 * cast from doubles. init counts every parent target on the right side. Each updateLeft call moves
 * one target's count from right to left. qualityOfDecision subtracts the size-weighted entropies
 * of both sides from the parent impurity. Targets outside 0..numClasses-1 are skipped when
 * counting.
 */
package zml.lib.learning.decisiontree;

import com.esotericsoftware.kryo.kryo5.serializers.VersionFieldSerializer;

import java.util.HashMap;

public class OrdinalNode extends DecisionTreeNode {

	@VersionFieldSerializer.Since(1)
	private int[] leftFreq, rightFreq;
	@VersionFieldSerializer.Since(1)
	private int numClasses;
	/**
	 * Divides a natural log to give log base 2, so entropy is in bits.
	 */
	private static final double LOG2 = Math.log(2);

	/**
	 * numClasses stays 0 here, so init and probability ignore every target until it is set.
	 */
	public OrdinalNode() {

	}

	public OrdinalNode(int numClasses) {
		this.numClasses = numClasses;
	}

	@Override
	public void init(double[] parentTargets) {
		leftFreq = new int[numClasses];
		rightFreq = new int[numClasses];
		for (double target : parentTargets) {
			int classIdx = (int) target;
			// Skipped targets still count in the sizes passed to qualityOfDecision, because those
			// sizes come from the caller.
			if (classIdx >= 0 && classIdx < numClasses) rightFreq[classIdx]++;
		}
	}

	@Override
	public void updateLeft(double updatePoint) {
		int classIdx = (int) updatePoint;
		if (classIdx >= 0 && classIdx < numClasses) {
			leftFreq[classIdx]++;
			rightFreq[classIdx]--;
		}
	}

	@Override
	public double qualityOfDecision(double parentImpurity, int leftTargetsSize, int rightTargetsSize) {
		// If both sizes are zero the shares are 0/0, which gives NaN.
		int targetSize = leftTargetsSize + rightTargetsSize;
		// Each side is weighted by its share n/N. For 3 left and 5 right this gives 3/8 and 5/8.
		return parentImpurity - 
				(double) leftTargetsSize / targetSize * entropy(leftFreq, leftTargetsSize) -
				(double) rightTargetsSize / targetSize * entropy(rightFreq, rightTargetsSize);
	}

	private static double entropy(int[] classFreq, int targetSize) {
		// A side with zero or one point counts as pure. Example: counts {2,2} with size 4 give 2 ×
		// 0.5 × 1 = 1 bit.
		if (targetSize <= 1) return 0;
		double entropy = 0;
		for (int freq : classFreq) {
			if (freq == 0) continue;
			double prob = (double) freq / targetSize;
			entropy -= prob * (Math.log(prob) / LOG2);
		}
		return entropy;
	}

	/**
	 * Calculates the entropy of a target vector
	 * @param targets target classes
	 * @param numClasses highest class index
	 * @return entropy of the targets in bits
	 */
	public static double entropy(double[] targets, int numClasses) {
		// Here numClasses is the highest index, so the array gets one extra slot. Passing 2 counts
		// classes 0, 1 and 2.
		int[] classFreq = new int[numClasses + 1];
		for (double target : targets) {
			int classIdx = (int) target;
			if (classIdx >= 0 && classIdx < classFreq.length) classFreq[classIdx]++;
		}
		return entropy(classFreq, targets.length);
	}

	@Override
	public HashMap<Double, Double> probability(double[] data) {
		// Dividing by the full length, skipped targets included, means the shares may sum below 1.
		// Empty data yields an empty map.
		int targetSize = data.length;
		HashMap<Double, Double> classProb = new HashMap<>();
		int[] freq = new int[numClasses];
		for (double target : data) {
			int classIdx = (int) target;
			if (classIdx >= 0 && classIdx < numClasses) freq[classIdx]++;
		}
		for (int classIdx = 0; classIdx < numClasses; classIdx++) {
			if (freq[classIdx] == 0) continue;
			classProb.put((double) classIdx, (double) freq[classIdx] / targetSize);
		}
		return classProb;
	}

}
