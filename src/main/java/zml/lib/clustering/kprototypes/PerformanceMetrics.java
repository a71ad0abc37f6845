/*
 * Scores a finished clustering, doing all the work inside the constructor. The chosen
 * PerformanceIndicator selects one switch branch, which fills the Calinski-Harabasz index, the
 * Davies-Bouldin index, the silhouette coefficient, or CH, DB and categorical purity together. The
 * branches share the per-cluster distance array, counters and running sums declared before the
 * switch. After the switch, every indicator also gets one-way F statistics for each numeric
 * feature, comparing between-cluster and within-cluster variance. Distances come from
 * KPrototypes.getNumericalDistance, getNearestCluster serves the silhouette branch, and results
 * are read back through the getters.
 */
package zml.lib.clustering.kprototypes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.stream.Collectors;

public class PerformanceMetrics {
	
	/**
	 * Set only by the silhouette branch; the other indicators leave it null.
	 */
	private ArrayList<MixedCluster> clusters = null;
	private double purityPercentagePerCluster[] = null;
	private double fStatistics [] = null;
	private double calinkskiHarabaszIndex = 0;
	private double daviesBouldinIndex = 0;
	/**
	 * -2 lies outside the silhouette range of -1 to 1, so it shows that the silhouette branch did
	 * not run; each metric field keeps its default unless its own branch runs.
	 */
	private double silhouetteCoefficient = -2;
	private double purity = 0;
	
	public static enum PerformanceIndicator {
		/**
		 * CHINDEX_DBINDEX_PURITY computes CH, DB and purity in a single pass over the clusters.
		 */
		CHINDEX,DBINDEX,SILHOUETTE_COEFFICIENT,CHINDEX_DBINDEX_PURITY
	};
	
	/**
	 * Both matrices need at least one row, because their first rows give the feature counts, and
	 * each cluster's indices must be row indices into them. Degrees of freedom are k - 1 and n -
	 * k; with k = 3 and n = 30 they are 2 and 27.
	 */
	public PerformanceMetrics(ArrayList<MixedCluster> clusters, double [][] numericDataMatrix, String[][] categoricalDataMatrix,
			double[] numericCenter, PerformanceIndicator performanceIndicator) {
		int totalClusters = clusters.size();
		int categoricalFeatures = categoricalDataMatrix[0].length;
		int population = numericDataMatrix.length;
		int dfBetweenCluster = totalClusters - 1;
		int numericalFeatures = numericDataMatrix[0].length;
		int dfWithinCluster = population - totalClusters;
		String[][] categoricalMatrix = null;
		
		// Per-cluster sum of member-to-centroid distances; the DB and combined branches later turn
		// it into a mean.
		double[] withinClusterDistance = new double[clusters.size()];
		purityPercentagePerCluster = new double [clusters.size()];
		int clusterCount = 0;
		int eachClusterCount = 0;
		double ssBetweenCH = 0;
		double ssWithinCH = 0;
		double result = 0;
		HashSet<Integer> memberIndex = null;
		switch (performanceIndicator) {
		case CHINDEX:
			/*
			 * Calinski Harabasz index:
			 * 1. sum the distances of every member to its cluster centroid (ssWithin)
			 * 2. sum the distances of every centroid to the overall center, weighted by cluster size (ssBetween)
			 * 3. Calinski-Harabasz (CH) index = (ssBetween / (k - 1)) / (ssWithin / (n - k))
			 */
			for (MixedCluster eachCluster : clusters) {
				for(Integer eachPointIndex : eachCluster.getIndices()) {
					withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(
							numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
				}
				ssBetweenCH += KPrototypes.getNumericalDistance(
						eachCluster.getNumericCentroid(), numericCenter) * eachCluster.getIndices().size();
				ssWithinCH += withinClusterDistance[clusterCount];
				clusterCount++;
			}
			// Example: ssBetween 40 and ssWithin 54 with k = 3 and n = 30 give (40 / 2) / (54 /
			// 27) = 20 / 2 = 10.
			double num = ssBetweenCH / dfBetweenCluster;
			double denom = ssWithinCH / dfWithinCluster;
			calinkskiHarabaszIndex = (num/denom);
			break;
		case DBINDEX:
			for (MixedCluster eachCluster : clusters) {
				memberIndex = eachCluster.getIndices();
				for(Integer eachPointIndex : eachCluster.getIndices()) {
					withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(
							numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
				}
				// Dividing by the member count turns the sum into the cluster's mean scatter, the
				// s value used in the DB ratio.
				withinClusterDistance[clusterCount] = withinClusterDistance[clusterCount]/memberIndex.size();
				clusterCount++;
			}
			
			// For each cluster, the largest ratio (s_i + s_j) / centroid distance over all other
			// clusters is kept, and the index is the mean of these maxima. Scatters 1 and 2 with
			// centroids 6 apart give 0.5. With one cluster the inner loop never runs, so max stays
			// negative infinity and so does the index.
			for(int cluster = 0; cluster < totalClusters; cluster++) {
				double max = Double.NEGATIVE_INFINITY;
				for(int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
					if(cluster == otherCluster) {
						continue;
					}
					double val = (withinClusterDistance[cluster]+withinClusterDistance[otherCluster])
							/KPrototypes.getNumericalDistance(clusters.get(cluster).getNumericCentroid(), 
							clusters.get(otherCluster).getNumericCentroid());
					if(val>max) {
						max = val;
					}
				}
				result += max;
			}
			daviesBouldinIndex = (result/totalClusters);
			break;
		case SILHOUETTE_COEFFICIENT: { 
			
			silhouetteCoefficient = 0;
			ArrayList<double[]> centroids = new ArrayList<double[]>();
			// Stored in the same order as the centroids list, which is used below to map a nearest
			// centroid back to its cluster.
			this.clusters = clusters;
			for(MixedCluster eachCluster : this.clusters) {
				centroids.add(eachCluster.getNumericCentroid());
			}
			
			for(MixedCluster eachCluster : this.clusters) {
				memberIndex = eachCluster.getIndices();
				double clusterMean = 0;
				int point = 0;
				for (Integer eachPointIndex : memberIndex) {
					double a = 0;
					double b = 0;
					int otherPoint = 0;
					
					withinClusterDistance[eachClusterCount] += KPrototypes.getNumericalDistance(
							numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
					
					// Both loops walk the same set, so the positional counters point and
					// otherPoint are equal exactly when both loops are at the same member; that is
					// how the point itself is skipped.
					for (Integer otherPointIndex : memberIndex) {
						if (point != otherPoint) {
							a += KPrototypes.getNumericalDistance(
									numericDataMatrix[eachPointIndex], numericDataMatrix[otherPointIndex]);
						}
						otherPoint++;
					}
					// Averages over the other members, self excluded.
					a = a / (memberIndex.size() - 1);

					// With one cluster there is no neighbour and b is 0, so any point with a > 0
					// scores (0 - a) / a = -1.
					if (totalClusters == 1) {
						b = 0.0;
					} else {
						// The neighbour is the cluster whose centroid is nearest this point, and b
						// is then the mean distance to all of its members.
						double[] closestCluster = getNearestCluster(clusters, numericDataMatrix[eachPointIndex],
								eachCluster.getNumericCentroid());

						HashSet<Integer> neighbourMembers = clusters.get(centroids.indexOf(closestCluster)).getIndices();
						for (Integer neighbourPoints : neighbourMembers) {
							b += KPrototypes.getNumericalDistance(numericDataMatrix[eachPointIndex],
									numericDataMatrix[neighbourPoints]);
						}
						b = b / neighbourMembers.size();
					}
					// A point alone in its cluster scores 0.
					double silhouetteForEachPoint = memberIndex.size() == 1 ? 0 : (b - a) / Math.max(b, a);
					// The point's score is added to its cluster's total; for example a = 2 and b =
					// 5 give (5 - 2) / 5 = 0.6.
					clusterMean += silhouetteForEachPoint;
					point++;
				}
				clusterMean = clusterMean / memberIndex.size();
				silhouetteCoefficient += clusterMean;
			}
			// A plain mean of the per-cluster means, so each cluster weighs the same whatever its
			// size.
			silhouetteCoefficient = silhouetteCoefficient / clusters.size();
			break;
		}
		case CHINDEX_DBINDEX_PURITY:
			int categoricalIndex = 0;
			for (MixedCluster eachCluster : clusters) {
				categoricalIndex = 0;
				memberIndex = eachCluster.getIndices();
				// One row of categorical values per member; the extra last row stays unused,
				// because the join below reads only the first memberIndex.size() rows.
				categoricalMatrix = new String[memberIndex.size()+1][categoricalFeatures];
				for(Integer eachPointIndex : eachCluster.getIndices()) {
					withinClusterDistance[clusterCount] += KPrototypes.getNumericalDistance(
							numericDataMatrix[eachPointIndex], eachCluster.getNumericCentroid());
					int count = 0;
					for (int eachIndex = 0; eachIndex < categoricalFeatures; eachIndex++) {
						if(categoricalIndex < memberIndex.size()) {
							categoricalMatrix[categoricalIndex][count++] = categoricalDataMatrix[eachPointIndex][eachIndex];
						}
					}
					categoricalIndex++;
				}
				ssBetweenCH += KPrototypes.getNumericalDistance(
						eachCluster.getNumericCentroid(), numericCenter) * eachCluster.getIndices().size();
				// The raw sum feeds the CH denominator first and only then is divided by the size
				// to give the DB scatter; swapping these two lines would change both indices.
				ssWithinCH += withinClusterDistance[clusterCount];
				withinClusterDistance[clusterCount] = withinClusterDistance[clusterCount]/memberIndex.size();
				ArrayList<String> values = new ArrayList<String>();
				for (int eachIndex = 0; eachIndex < memberIndex.size(); eachIndex++) {
					// Each member's categorical values become one comma-joined key, so purity
					// counts whole matching combinations, not single features.
					values.add(String.join(",",categoricalMatrix[eachIndex]));
				}

				Map<String, Long> occurrences =
						values.stream()
						.collect(
								Collectors.groupingBy(
										w -> w, Collectors.counting()));

				// An empty cluster has no keys and scores 0. Otherwise the count of its most
				// common key is added to purity, so 3 of 4 members sharing a key give 75 percent.
				// In this branch clusterCount advances here.
				if (!occurrences.isEmpty()) {
					Long maxEntry = Collections.max(occurrences.entrySet(), Map.Entry.comparingByValue())
							.getValue();

					purity += maxEntry;
					purityPercentagePerCluster[clusterCount++] = ((double)maxEntry/values.size())*100;
				} else {
					purityPercentagePerCluster[clusterCount++] = 0;
				}
			}
			
			for(int cluster = 0; cluster < totalClusters; cluster++) {
				double max = Double.NEGATIVE_INFINITY;
				for(int otherCluster = 0; otherCluster < totalClusters; otherCluster++) {
					if(cluster == otherCluster) {
						continue;
					}
					double val = (withinClusterDistance[cluster]+withinClusterDistance[otherCluster])
							/KPrototypes.getNumericalDistance(clusters.get(cluster).getNumericCentroid(), 
									clusters.get(otherCluster).getNumericCentroid());
					if(val>max) {
						max = val;
					}
				}
				result += max;
			}
			// num and denom are declared in the CHINDEX case; the switch body is one scope, so
			// they are visible here and are assigned before use.
			num = ssBetweenCH / dfBetweenCluster;
			denom = ssWithinCH / dfWithinCluster;
			calinkskiHarabaszIndex = (num/denom);
			daviesBouldinIndex = (result/totalClusters);
			// Majority counts over all points, as a percentage: 24 of 30 points gives 80.
			purity = (purity/population)*100;
			break;
		default:
			break;
		}
		
		// Per-feature variance analysis, run for every indicator; cluster means are recomputed
		// from the members' rows, not taken from the stored centroids.
		double [] ssWithinAllClusters = new double[numericalFeatures];
		double [] groupMean = new double[numericalFeatures];
		double [] ssBetweenAllClusters = new double[numericalFeatures];
		double [] meanSquareBtwClusters = new double [numericalFeatures];
		double [] meanSquareWithinClusters = new double [numericalFeatures];
		double [] ssWithin = null;
		double [] eachMean = null;
		fStatistics = new double[numericalFeatures];
		
		ArrayList<double []> individualMean = new ArrayList<double []>();
		for (MixedCluster eachCluster : clusters) {
			memberIndex = eachCluster.getIndices();
			ssWithin = new double[numericalFeatures];
			eachMean = new double [numericalFeatures];
			for(Integer eachMemberIndex : memberIndex) {
				for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
					eachMean[eachFeature] += numericDataMatrix[eachMemberIndex][eachFeature];
				}
			}
			for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
				eachMean[eachFeature] /= memberIndex.size();
			}
			individualMean.add(eachMean);
			for(Integer eachMemberIndex : memberIndex) {
				for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
					ssWithin[eachFeature] += Math.pow(numericDataMatrix[eachMemberIndex][eachFeature]-eachMean[eachFeature], 2);
				}
			}
			for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
				// Size-weighted sum of the cluster means; dividing it by the population below
				// gives the overall mean when the clusters cover every row.
				groupMean[eachFeature] += eachMean[eachFeature] * memberIndex.size();
				ssWithinAllClusters[eachFeature] += ssWithin[eachFeature];
			}
		}
		// mean of all points
		for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
			groupMean[eachFeature] /= population;
		}
		
		for(int eachCluster = 0; eachCluster < totalClusters; eachCluster++) {
			double [] ssBetween = new double[numericalFeatures];
			eachMean = individualMean.get(eachCluster);
			for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
				ssBetween[eachFeature] = Math.pow(eachMean[eachFeature]-groupMean[eachFeature],2);
			}
			
			for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
				// Each squared deviation is scaled by the cluster's size. With 3 members and a
				// deviation of 2 that adds 12.
				ssBetweenAllClusters[eachFeature]+=(clusters.get(eachCluster).getIndices().size()*ssBetween[eachFeature]);
			}
		}
		
		for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
			meanSquareBtwClusters[eachFeature] = ssBetweenAllClusters[eachFeature]/dfBetweenCluster;
			meanSquareWithinClusters[eachFeature] = ssWithinAllClusters[eachFeature]/dfWithinCluster;
		}
		// With one cluster the between-cluster degrees of freedom are 0, so no F statistics are
		// kept and getFStatistics returns null.
		if(totalClusters == 1) {
			fStatistics = null;
		} else {
			for(int eachFeature = 0; eachFeature < numericalFeatures; eachFeature++) {
				// F = (SSB / (k - 1)) / (SSW / (n - k)); a large value means the feature varies
				// more between clusters than within them.
				fStatistics[eachFeature] = meanSquareBtwClusters[eachFeature]/meanSquareWithinClusters[eachFeature];
			}
		}
	}
	
	/**
	 * Skips any cluster whose centroid equals currentCluster element by element, so another
	 * cluster with the same centroid values is skipped too; returns null when no cluster is left.
	 */
	private static double[] getNearestCluster(ArrayList<MixedCluster> clusters,
			double[] point, double[] currentCluster) {
		double minDistance = Double.MAX_VALUE;
		double[] minCluster = null;
		for (MixedCluster eachCluster : clusters) {
			if (!Arrays.equals(eachCluster.getNumericCentroid(), currentCluster)) {
				double distance = KPrototypes.getNumericalDistance(point, eachCluster.getNumericCentroid());
				if (distance < minDistance) {
					minDistance = distance;
					minCluster = eachCluster.getNumericCentroid();
				}
			}
		}
		return minCluster;
	}

	/**
	 * A percentage from 0 to 100 when the combined indicator ran, and 0 otherwise.
	 */
	public double getPurity() {
		return purity;
	}

	public void setPurity(double purity) {
		this.purity = purity;
	}

	public double getCalinkskiHarabaszIndex() {
		return calinkskiHarabaszIndex;
	}

	protected void setCalinkskiHarabaszIndex(double calinkskiHarabaszIndex) {
		this.calinkskiHarabaszIndex = calinkskiHarabaszIndex;
	}

	public double getDaviesBouldinIndex() {
		return daviesBouldinIndex;
	}

	protected void setDaviesBouldinIndex(double daviesBouldinIndex) {
		this.daviesBouldinIndex = daviesBouldinIndex;
	}

	public void setSilhouetteCoefficient(double silhouetteCoefficient) {
		this.silhouetteCoefficient = silhouetteCoefficient;
	}
	
	protected double getSilhouetteCoefficient() {
		return silhouetteCoefficient;
	}
	
	/**
	 * Each entry is that cluster's majority share in percent, in cluster order; all zeros unless
	 * the combined indicator ran.
	 */
	public double[] getPurityPercentagePerCluster(){
		return purityPercentagePerCluster;
	}

	protected void setPurityPercentagePerCluster(double[] purityPercentagePerCluster) {
		this.purityPercentagePerCluster = purityPercentagePerCluster;
	}

	/**
	 * One F value per numeric feature, in column order, or null when there is only one cluster.
	 */
	public double[] getFStatistics() {
		return fStatistics;
	}

	protected void setFStatistics(double [] fStatistics) {
		this.fStatistics = fStatistics;
	}
}
