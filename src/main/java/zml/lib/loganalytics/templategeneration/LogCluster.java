package zml.lib.loganalytics.templategeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.apache.commons.math3.linear.MatrixUtils;

import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;

/**
 * Groups logs that share one token template. Positions where member logs differ hold "*" in the
 * template, and the values seen at each such position are kept in dynamicFields.
 */
public class LogCluster {

	// unique token-wise tokens of log belonging to a template cluster.
	private String[] template = null;

	// all possible values for dynamic fields in each template is mapped with
	// indices that points out the location of a field in the log tokens. that
	// is <Index, values>
	private HashMap<Integer, ArrayList<String>> dynamicFields = null;

	// number of number of logs belonging to a templates in a complete system
	// log file.
	private int totalLogCount = 1;

	// index pointing out the array location of log that corresponds to a
	// template cluster.
	private ArrayList<Integer> indices = null;

	// basic statistics of a template.
	private BasicStatistics basicStatistics = null;

	// previous count of logs of a template in a sliding window used for
	// computing good template
	private int previousCount = 0;

	/**
	 * gets previous count of logs belonging to a template.
	 * 
	 * @return previous count of logs.
	 */
	public int getPreviousCount() {
		return previousCount;
	}

	/**
	 * sets previous count of logs belonging to a template.
	 * 
	 * @param previousCount
	 *            previous count of logs.
	 */
	public void setPreviousCount(int previousCount) {
		this.previousCount = previousCount;
	}

	/**
	 * constructor for log cluster.
	 */
	public LogCluster() {
	}

	/**
	 * constructor for log cluster.
	 * 
	 * @param template
	 *            unique token-wise similar logs.
	 * @param index
	 *            index pointing out the log in the complete system log file
	 *            that corresponds to the template.
	 */
	public LogCluster(String[] template, int index) {
		// The array is kept as passed, not copied. updateCluster writes "*" into it in place, so
		// the caller's array changes as well.
		this.template = template;
		// The first log's index is recorded here, which matches totalLogCount starting at 1.
		this.indices = new ArrayList<>();
		this.indices.add(index);
		this.dynamicFields = new HashMap<>();
	}

	/**
	 * gets tokens of the template
	 * 
	 * @return tokens of the template
	 */
	public String[] getTemplate() {
		return template;
	}

	/**
	 * sets tokens of the template
	 * 
	 * @param template
	 *            tokens of the template
	 */
	public void setTemplate(String[] template) {
		this.template = template;
	}

	/**
	 * Dynamic(*) fields in token-wise logs belonging to the template is stored
	 * along with index. all dynamic fields are mapped with index and is stored
	 * in list format.
	 * 
	 * @return all dynamic fields of the logs.
	 */
	public HashMap<Integer, ArrayList<String>> getDynamicFields() {
		return dynamicFields;
	}

	/**
	 * Dynamic(*) fields in token-wise logs belonging to the template is stored
	 * along with index. all dynamic fields are mapped with index and is stored
	 * in list format.
	 * 
	 * @param dynamicFields
	 *            all dynamic fields of the logs.
	 */
	public void setDynamicFields(HashMap<Integer, ArrayList<String>> dynamicFields) {
		this.dynamicFields = dynamicFields;
	}

	/**
	 * returns total number of logs belonging to the template. (i.e log counts
	 * of from definite start to end).
	 * 
	 * @return total number of logs belonging to the template.
	 */
	public int getTotalLogCount() {
		return totalLogCount;
	}

	/**
	 * sets total number of logs belonging to the template. (i.e log counts of
	 * from definite start to end).
	 * 
	 * @param totalLogCount
	 *            total number of logs belonging to the template.
	 */
	public void setTotalLogCount(int totalLogCount) {
		this.totalLogCount = totalLogCount;
	}

	/**
	 * list pointing out the location of log in the system log file that belongs
	 * to a template.
	 * 
	 * @return list of locations pointing out where in the system log file, logs
	 *         that belongs to the template is located.
	 */
	public ArrayList<Integer> getIndices() {
		return indices;
	}

	/**
	 * list pointing out the location of log in the system log file that belongs
	 * to a template.
	 * 
	 * @param indices
	 *            list of locations pointing out where in the system log file,
	 *            logs that belongs to the template is located.
	 */
	public void setIndices(ArrayList<Integer> indices) {
		this.indices = indices;
	}

	/**
	 * returns basic statistics of template. basic statistics includes mean,
	 * more importantly range values of the template.
	 * 
	 * @return basic statistics of template.
	 */
	public BasicStatistics getBasicStatistics() {
		return basicStatistics;
	}

	/**
	 * sets basic statistics of template. basic statistics includes mean, more
	 * importantly range values of the template.
	 * 
	 * @param basicStatistics
	 *            basic statistics of template.
	 */
	public void setBasicStatistics(BasicStatistics basicStatistics) {
		this.basicStatistics = basicStatistics;
	}

	/**
	 * Updates Log cluster while reading logs from a system genralized log file
	 * against a templates discovered in a base system log file. this is
	 * normally used in online mode.
	 * 
	 * @param currentTokens
	 *            token of a log.
	 * @param index
	 *            pointer to the log file position.
	 */
	public void updateCluster(String[] currentTokens, int index) {
		ArrayList<String> dynamicValues = null;
		// The count is raised before the backfill below, so totalLogCount - 1 there is the number
		// of logs already in the cluster.
		this.totalLogCount++;
		indices.add(index);

		// Tokens are compared by position, so the template must have at least currentTokens.length
		// entries. Extra template tokens are ignored.
		for (int eachToken = 0; eachToken < currentTokens.length; eachToken++) {

			// A position already turned into "*" differs from any concrete token, so every later
			// log appends its value to that position's list.
			if (!this.template[eachToken].equals(currentTokens[eachToken])) {

				if (dynamicFields != null && dynamicFields.get(eachToken) != null) {
					dynamicFields.get(eachToken).add(currentTokens[eachToken]);
				} else {
					// This is the first divergence at this position. The list is backfilled with
					// the old constant once per earlier log, so its length equals totalLogCount.
					// Example: three earlier logs with "node1" and a new "node2" give [node1,
					// node1, node1, node2].
					dynamicValues = new ArrayList<>();

					for (int eachExistingLog = 0; eachExistingLog < this.totalLogCount - 1; eachExistingLog++) {
						dynamicValues.add(this.template[eachToken]);
					}
					dynamicValues.add(currentTokens[eachToken]);
					dynamicFields.put(eachToken, dynamicValues);
				}

				// Marks the position as dynamic. getSimilarityScore treats "*" as a wildcard and
				// leaves it out of the denominator.
				this.template[eachToken] = "*";
			}
		}

	}

	/**
	 * computes similarity scores of the cluster templates against new current
	 * test case. returns most similar cluster if the maximum similarity scores
	 * is greater than specified the threshold. this is normally used in the
	 * optimal base log template extraction model.
	 * 
	 * @param logClusters
	 *            all templates found in the system log file.
	 * @param currentTokens
	 *            token of a current log.
	 * @param similarityThreshold
	 *            min. similarity to qualify as same cluster.
	 * @return most similar cluster , null if no cluster exit above the desired
	 *         similarity threshold.
	 */
	public static LogCluster getSimilarCluster(ArrayList<LogCluster> logClusters, String[] currentTokens,
			double similarityThreshold) {
		String[] clusterToken = null;

		// Scores are stored in list order, so the index of the maximum maps straight back to the
		// matching cluster.
		double[] similarityScore = new double[logClusters.size()];
		int count = 0;
		for (LogCluster eachCluster : logClusters) {
			clusterToken = eachCluster.getTemplate();
			similarityScore[count++] = getSimilarityScore(clusterToken, currentTokens);
		}

		double maxSimilarityScore = MatrixUtils.createRealVector(similarityScore).getMaxValue();

		// The threshold is inclusive, so a score exactly equal to it still selects the cluster.
		return (maxSimilarityScore >= similarityThreshold)
				? logClusters.get(MatrixUtils.createRealVector(similarityScore).getMaxIndex()) : null;
	}

	/**
	 * computes similarity score of a current log against a cluster template.
	 * number of matches with cluster template divided by the number of
	 * non-dynamic(*) tokens of the cluster template. this returns a normalized
	 * similarity score. this is normally used as similarity computation method
	 * in the optimal base log template extraction model.
	 * 
	 * @param clusterToken
	 *            template of a cluster.
	 * @param currentToken
	 *            token of a current log.
	 * @return normalized similarity score.
	 */
	public static double getSimilarityScore(String[] clusterToken, String[] currentToken) {
		// The loop runs over the current log's length and reads clusterToken at the same
		// positions, so the template must be at least that long.
		int length = currentToken.length;
		double count = 0.0;
		double variableField = 0.0;

		for (int i = 0; i < length; i++) {
			if (clusterToken[i].equals(currentToken[i]))
				count += 1.0;

			if (clusterToken[i].equals("*"))
				variableField++;
		}

		// Example: template [a, *, c, d] and log [a, x, c, e] give 2 matches over 4 - 1 = 3 fixed
		// tokens, so 0.667. A template made only of "*" gives 0.0 / 0.0, which is NaN and never
		// passes a threshold comparison.
		return count / (length - variableField);
	}

	/**
	 * statistical analysis for templates generated from a sequence of logs. in
	 * case of regular log trace such that with some default settings for the
	 * logs generation in the system (with same logs generation interval), the
	 * sequence of the logs occurrence is predictable.
	 * 
	 * <p>
	 * For instance, following sequence of log trace
	 * <li>hadoop cluster monitor tool: host 127.0.2.1 CPU free is 99.10.</li>
	 * 
	 * <li>hadoop cluster monitor tool: host 127.0.2.2 CPU free is 99.30.</li>
	 * 
	 * <li>hadoop cluster monitor tool: host 127.0.2.3 CPU free is 98.10.</li>
	 * 
	 * <li>hadoop cluster monitor tool: host 127.0.2.4 CPU free is 99.10.</li>
	 * 
	 * <li>hadoop cluster monitor tool: host 127.0.2.5 CPU free is 99.40.</li>
	 * 
	 * <li>hadoop cluster monitor tool: host 127.0.2.6 CPU free is 97.10.</li>
	 * 
	 * The above sequence of logs frequently occurs at a regular pattern. instead of using real counts much better
	 * statistics modeling techniques can be employed. In this case percentage of a template occurrence among the all
	 * templates detected between definite log reading window is collected during training phase and gaussian
	 * distribution is formed. during testing phase, percentage occurrence initmplate is compared with templates
	 * collected during training and deviations are computed. Given the gaussian parameters, normalized eviation scores
	 * is comuted. outliers are good predictors of anomalies/failures.</p>
	 * 
	 * @param totalLogCount
	 *            total numbers of logs for which templates are generated.
	 * @param template
	 *            this stores templates generated.
	 * @param postProcessMap
	 *            in case of anomaly correlation, same temmplate, with
	 *            variablity of the data the variable field(*) line numbers and
	 *            values is stored in the linked hashmap.
	 * @throws ZMLException
	 *             any exception occurred during execution of the algorithm.
	 */
	public static void updateStatistics(int totalLogCount, Template template,
			HashMap<String, LinkedHashMap<Integer, String[]>> postProcessMap) throws ZMLException {
		double currentCount;
		// Every length bucket is visited, so clusters of all template lengths are updated in one
		// pass.
		for (Integer length : template.getTemplates().keySet()) {
			ArrayList<LogCluster> logClusters = template.getTemplates().get(length);
			for (LogCluster logCluster : logClusters) {

				// updates statistics for normal system logs except for id estimation.
				if (logCluster.getBasicStatistics() != null && postProcessMap == null) {
					// Only logs added since the last call count toward this window. Example: total
					// 75, previous 60 and a window of 50 logs give 15 / 50 = 0.3.
					currentCount = logCluster.getTotalLogCount() - logCluster.getPreviousCount();
					// The sample is a share of the window rather than a raw count, so windows of
					// different sizes stay comparable.
					logCluster.getBasicStatistics().updateStatistics(currentCount / totalLogCount);
					// Advancing the baseline keeps the next window from counting these logs again.
					logCluster.setPreviousCount(logCluster.getTotalLogCount());
				}

				// post process of statistics for id correlation if required.
				else if (postProcessMap != null && logCluster.getBasicStatistics() != null) {
					// Map keys must be the template tokens joined by single spaces, "*" included,
					// or no entry is found.
					String templateString = String.join(" ", logCluster.getTemplate());
					if (postProcessMap.containsKey(templateString) && postProcessMap.get(templateString) != null) {
						// The number of recorded line entries for this template is used as its
						// count.
						double value = postProcessMap.get(templateString).size();

						// Samples whose deviation is 20 or more are not added, so they do not
						// shift the learned distribution.
						if (logCluster.getBasicStatistics().getDeviationPercentage(value / totalLogCount) < TemplateGenerator.DEVIATION_TOLERENCE) {
							logCluster.getBasicStatistics().updateStatistics(value / totalLogCount);
						}

						// The baseline advances even when the sample was rejected.
						logCluster.setPreviousCount(logCluster.getTotalLogCount());
					}
				}

				// statistics has not been generated till now, this is the case
				// during log-to-log
				// generation mode (when new templates are added to the base
				// template).
				if (logCluster.getBasicStatistics() == null) {
					// Seeds the distribution with the cluster's whole count as a share of this
					// window. Example: 12 logs of 48 give 0.25.
					double[] inputArray = new double[] { (double) logCluster.getTotalLogCount() / totalLogCount };
					BasicStatistics statistics = new BasicStatistics(inputArray);
					logCluster.setBasicStatistics(statistics);
					logCluster.setPreviousCount(logCluster.getTotalLogCount());
				}
			}
		}
	}

}
