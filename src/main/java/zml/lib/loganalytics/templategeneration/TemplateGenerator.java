/*
 * Groups tokenized log lines into clusters bucketed by token count, each cluster carrying a
 * template in which a "*" token marks a position whose value varies between logs. train replaces
 * the clusters in the shared Template and rebuilds them, update adds logs to the existing
 * clusters, and query matches logs against the clusters under a stricter threshold. query then
 * reports overall and per-template count anomalies and learns clusters for the logs that matched
 * nothing. Results from train and update come from consolidatedTemplates, which also clears each
 * cluster's recorded log indices after reporting them.
 */
package zml.lib.loganalytics.templategeneration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;

public class TemplateGenerator {

	/**
	 * Used by getCluster in train and update; query uses the stricter QUERY_SIMILARITY_THRESHOLD
	 * through getLogCluster.
	 */
	private static final transient double TRAIN_SIMILARITY_THRESHOLD = 0.5;
	private static final transient double QUERY_SIMILARITY_THRESHOLD = 1;
	private static final transient double SIGMA_TOLERANCE_FACTOR = 2;

	protected static final transient int DEVIATION_TOLERENCE = 20;

	private Template template = null;

	public TemplateGenerator() {
		template = new Template();
	}

	public TemplateGenerator(Template template) {
		this.template = template;
	}

	public List<Map<String, Object>> generate(List<String> logs) throws ZMLException {
		return train(logs);
	}

	public List<Map<String, Object>> train(List<String> logs) throws ZMLException {

		precheck(logs);

		int totalLogCount = logs.size();
		HashMap<Integer, ArrayList<LogCluster>> templates = new HashMap<Integer, ArrayList<LogCluster>>();

		// Installing a new empty map discards every cluster learned earlier, so train always
		// starts from scratch on the shared Template.
		template.setTemplates(templates);

		for (int eachLogs = 0; eachLogs < totalLogCount; eachLogs++) {
			// Clusters are bucketed by token count, so two logs can only share a cluster when they
			// split into the same number of tokens.
			String tokens[] = new Preprocess().getTokens(logs.get(eachLogs));
			LogCluster cluster = getCluster(tokens);
			if (cluster == null) {
				createNewCluster(tokens, eachLogs);
				cluster = getCluster(tokens);
			} else {
				cluster.updateCluster(tokens, eachLogs);
			}
		}
		// null is passed where query supplies its map of matched logs.
		LogCluster.updateStatistics(totalLogCount, this.template, null);

		return consolidatedTemplates();
	}

	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> update(List<String> logs) throws ZMLException {
		update(logs, true);
		return consolidatedTemplates();
	}

	@SuppressWarnings("unchecked")
	private TemplateGenerator update(List<String> logs, boolean updateStatistics) throws ZMLException {

		precheck(logs);

		for (int eachLogs = 0; eachLogs < logs.size(); eachLogs++) {

			String tokens[] = new Preprocess().getTokens(logs.get(eachLogs));
			LogCluster cluster = getCluster(tokens);
			if (cluster == null) {
				createNewCluster(tokens, eachLogs);
				if (!updateStatistics) {
					cluster = getCluster(tokens);
					cluster.setIndices(null);
				}
			} else {
				// Indices can be null after consolidatedTemplates or a no-statistics pass, so a
				// fresh list is supplied before updateCluster records this log's position.
				if (cluster.getIndices() == null)
					cluster.setIndices(new ArrayList<Integer>());
				cluster.updateCluster(tokens, eachLogs);
				if (!updateStatistics)
					cluster.setIndices(null);
			}
		}

		if (updateStatistics) {
			LogCluster.updateStatistics(logs.size(), template, null);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> query(List<String> logs) throws ZMLException {

		precheck(logs);

		int logCount = logs.size();

		HashMap<String, LinkedHashMap<Integer, String[]>> postProcessedMap = new HashMap<String, LinkedHashMap<Integer, String[]>>();
		HashMap<String, BasicStatistics> basicStatisticsMap = new HashMap<String, BasicStatistics>();
		LinkedHashMap<Integer, String[]> matchedLogs = null;
		List<String> unmatchedLog = new ArrayList<String>();
		for (int eachData = 0; eachData < logCount; eachData++) {
			String tokens[] = new Preprocess().getTokens(logs.get(eachData));
			LogCluster cluster = getLogCluster(tokens);
			if (cluster != null) {
				// Matched logs are grouped by the space-joined template text, so clusters with
				// identical templates merge in the result.
				String templateString = String.join(" ", cluster.getTemplate());
				if (postProcessedMap.isEmpty() || !postProcessedMap.containsKey(templateString)) {
					// The LinkedHashMap keeps match order; for example, logs 0 and 2 matching
					// "user * logged in" become {0: tokens, 2: tokens}.
					matchedLogs = new LinkedHashMap<Integer, String[]>();
					matchedLogs.put(eachData, tokens);
					postProcessedMap.put(templateString, matchedLogs);
					basicStatisticsMap.put(templateString, cluster.getBasicStatistics());
				} else if (postProcessedMap.containsKey(templateString)) {
					matchedLogs = postProcessedMap.get(templateString);
					matchedLogs.put(eachData, tokens);
					postProcessedMap.put(templateString, matchedLogs);
					basicStatisticsMap.put(templateString, cluster.getBasicStatistics());
				}
			} else {
				// An unmatched log is keyed by its own joined tokens with a null value, so
				// identical unmatched lines give one TemplateNotFound entry, while every
				// occurrence still goes to unmatchedLog.
				if (!postProcessedMap.containsKey(String.join(" ", tokens)))
					postProcessedMap.put(String.join(" ", tokens), null);
				unmatchedLog.add(logs.get(eachData));
			}
		}

		Map<String, Object> finalResult = new HashMap<String, Object>();

		finalResult.put("TotalCount", logCount);
		// The first query with no count statistics seeds them from its own log count. Later counts
		// beyond two sigma are flagged but folded into the baseline only when they deviate less
		// than DEVIATION_TOLERENCE percent, so one extreme batch cannot drag the thresholds
		// toward itself.
		BasicStatistics bs = this.template.getBasicStatistics();
		if (bs == null) {
			bs = new BasicStatistics(new double[] { logCount });
			template.setBasicStatictics(bs);
		} else if (logCount > bs.getUpperThreshold(SIGMA_TOLERANCE_FACTOR)) {
			finalResult.put("CountBasedAnomaly", "Upper");
			if (bs.getDeviationPercentage(logCount) < DEVIATION_TOLERENCE) {
				bs.updateStatistics(logCount);
			}
		} else if (logCount < bs.getLowerThreshold(SIGMA_TOLERANCE_FACTOR)) {
			finalResult.put("CountBasedAnomaly", "Lower");
			if (bs.getDeviationPercentage(logCount) < DEVIATION_TOLERENCE) {
				bs.updateStatistics(logCount);
			}
		} else {
			bs.updateStatistics(logCount);
		}

		List<Map<String, Object>> consolidatedTemplateResult = new ArrayList<Map<String, Object>>();
		for (String keyStrings : postProcessedMap.keySet()) {
			Map<String, Object> templateResult = new HashMap<String, Object>();
			if (postProcessedMap.get(keyStrings) != null) {
				HashMap<Integer, String[]> values = postProcessedMap.get(keyStrings);
				bs = basicStatisticsMap.get(keyStrings);
				// The share of this batch taken by the template, e.g. 3 of 10 logs gives 0.3,
				// compared with that cluster's own thresholds at two sigma.
				double ratio = (double) values.keySet().size() / logCount;
				templateResult.put("Template", keyStrings);
				templateResult.put("TotalCount", values.keySet().size());
				templateResult.put("DynamicFields", getDynamicFieldsOfSingleLog(keyStrings, values));
				templateResult.put("LogIndices", values.keySet());
				if (ratio > bs.getUpperThreshold(SIGMA_TOLERANCE_FACTOR)) {
					templateResult.put("CountBasedAnomaly", "Upper");
				} else if (ratio < bs.getLowerThreshold(SIGMA_TOLERANCE_FACTOR)) {
					templateResult.put("CountBasedAnomaly", "Lower");
				}
			} else {
				templateResult.put("TemplateNotFound", String.join(" ", keyStrings));
			}
			consolidatedTemplateResult.add(templateResult);
		}

		// learn templates for the logs that matched no known cluster
		if (!unmatchedLog.isEmpty()) {
			// Runs after the results are built, so templates learned here only affect later
			// queries.
			update(unmatchedLog, false);
		}

		// Cluster statistics are refreshed from the matched map after the anomaly checks, so a
		// batch is judged against the statistics from before it.
		LogCluster.updateStatistics(logCount, template, postProcessedMap);

		finalResult.put("Templates", consolidatedTemplateResult);

		return finalResult;
	}

	/**
	 * Appends a one-log cluster to the bucket for the log's token count, creating the bucket when
	 * it is absent.
	 */
	private void createNewCluster(String[] log, int index) {
		ArrayList<LogCluster> listOfCluster = null;
		int length = log.length;
		LogCluster cluster = new LogCluster(log, index);
		if (template.getTemplates().get(length) == null) {
			listOfCluster = new ArrayList<LogCluster>();
		} else {
			listOfCluster = template.getTemplates().get(length);
		}
		listOfCluster.add(cluster);
		template.getTemplates().put(length, listOfCluster);
	}

	protected LogCluster getCluster(String[] tokens) {
		ArrayList<LogCluster> listOfCluster = template.getTemplates().get(tokens.length);
		if (listOfCluster == null)
			return null;
		return LogCluster.getSimilarCluster(listOfCluster, tokens, TRAIN_SIMILARITY_THRESHOLD);
	}

	private LogCluster getLogCluster(String[] tokens) {
		ArrayList<LogCluster> listOfCluster = template.getTemplates().get(tokens.length);
		ArrayList<LogCluster> similarCluster = new ArrayList<LogCluster>();
		if (listOfCluster == null)
			return null;
		for (LogCluster logCluster : listOfCluster) {
			// Only clusters whose first template token equals the log's first token, or is the "*"
			// wildcard, are passed to the similarity check.
			if (tokens[0].equals(logCluster.getTemplate()[0]) || logCluster.getTemplate()[0].equals("*")) {
				similarCluster.add(logCluster);
			}
		}
		return LogCluster.getSimilarCluster(similarCluster, tokens, QUERY_SIMILARITY_THRESHOLD);
	}

	/**
	 * For each "*" position in the template, collects the token at that position from every
	 * matched log in map order; template "user * from *" with logs {0: [user, bob, from, a], 3:
	 * [user, amy, from, b]} yields {1: [bob, amy], 3: [a, b]}.
	 */
	private HashMap<Integer, String[]> getDynamicFieldsOfSingleLog(String template,
			HashMap<Integer, String[]> currentLogs) {
		HashMap<Integer, String[]> dynamicFields = new HashMap<Integer, String[]>();

		// Splitting on single spaces lines up with the stored tokens only because query joined the
		// template with single spaces.
		String[] tokenStrings = template.split(" ");

		String[] dynamicField = null;
		int count = 0;
		for (int eachToken = 0; eachToken < tokenStrings.length; eachToken++) {
			if (tokenStrings[eachToken].equals("*")) {
				dynamicField = new String[currentLogs.size()];
				for (Map.Entry<Integer, String[]> entry : currentLogs.entrySet()) {
					dynamicField[count++] = entry.getValue()[eachToken];
				}

				dynamicFields.put(eachToken, dynamicField);
			}
			// Reset per position so each dynamic field array is filled from index zero.
			count = 0;
		}
		return dynamicFields;
	}

	/**
	 * Rejects null or empty input with an InputDataException before any cluster is touched.
	 */
	private void precheck(List<String> logs) throws ZMLException {
		if (logs != null && !logs.isEmpty())
			return;
		else
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Input logs cannot be null or empty !");
	}

	private List<Map<String, Object>> consolidatedTemplates() {

		List<Map<String, Object>> consolidatedResult = new ArrayList<Map<String, Object>>();

		for (int eachKeys : this.template.getTemplates().keySet()) {
			ArrayList<LogCluster> clusters = this.template.getTemplates().get(eachKeys);
			for (LogCluster eachCluster : clusters) {
				Map<String, Object> templateResult = new HashMap<String, Object>();
				// Template tokens are joined with commas here, unlike the space-joined keys that
				// query reports.
				templateResult.put("Template", String.join(",", eachCluster.getTemplate()));
				templateResult.put("TotalCount", eachCluster.getTotalLogCount());
				templateResult.put("DynamicFields", eachCluster.getDynamicFields());
				templateResult.put("LogIndices",
						(eachCluster.getIndices() == null) ? new ArrayList<Integer>() : eachCluster.getIndices());
				consolidatedResult.add(templateResult);
				// Clearing indices after reporting means the next update records only the
				// positions of the logs it is given.
				eachCluster.setIndices(null);
			}
		}

		return consolidatedResult;
	}

	public Template getTemplate() {
		return template;
	}

	/**
	 * Returns this so the call can be chained.
	 */
	public TemplateGenerator setTemplate(Template template) {
		this.template = template;
		return this;
	}
}
