package zml.lib.loganalytics.templategeneration;

import java.util.ArrayList;
import java.util.HashMap;

import zml.lib.statistics.BasicStatistics;

/**
 * Holds clusters grouped by template length. LogCluster compares tokens by position, so keying on
 * token count lets a caller compare a log only against templates of its own length.
 */
public class Template {

	/**
	 * constructor to create template object.
	 */
	public Template() {

	}

	// templates discovered from from base file.this is hashmap, all templates
	// having same template length(no. of tokens in template) is stored in the
	// array list.
	private HashMap<Integer, ArrayList<LogCluster>> templates = null;

	// basic statistics of a log file .
	private BasicStatistics basicStatictics = null;

	/**
	 * constructor to create object.
	 * 
	 * @param templates
	 *            all templates discovered from from base file.this is hashmap,
	 *            all templates having same template length(no. of tokens in
	 *            template) is stored in the array list.
	 */
	public Template(HashMap<Integer, ArrayList<LogCluster>> templates) {
		// The map is stored as passed. LogCluster.updateStatistics updates clusters through
		// getTemplates, so the changes show in the caller's map.
		this.templates = templates;
	}

	/**
	 * returns all templates discovered from from base file.this is hashmap, all
	 * templates having same template length(no. of tokens in template) is
	 * stored in the array list.
	 * 
	 * @return all templates discovered from from base file.this is hashmap, all
	 *         templates having same template length(no. of tokens in template)
	 *         is stored in the array list.
	 */
	public HashMap<Integer, ArrayList<LogCluster>> getTemplates() {
		return templates;
	}

	/**
	 * set all templates discovered from from base file.this is hashmap, all
	 * templates having same template length(no. of tokens in template) is
	 * stored in the array list.
	 * 
	 * @param templates
	 *            all templates discovered from from base file.this is hashmap,
	 *            all templates having same template length(no. of tokens in
	 *            template) is stored in the array list.
	 * @return this template object.
	 */
	public Template setTemplates(HashMap<Integer, ArrayList<LogCluster>> templates) {
		this.templates = templates;
		// Returns this so calls can be chained.
		return this;
	}

	/**
	 * returns basic statistics of a log file .
	 * 
	 * @return basic statistics of a log file .
	 */
	public BasicStatistics getBasicStatistics() {
		return basicStatictics;
	}

	/**
	 * set basic statistics of a log file .
	 * 
	 * @param basicStatictics
	 *            basic statistics of a log file .
	 */
	public void setBasicStatictics(BasicStatistics basicStatictics) {
		// These statistics belong to the whole log file and are separate from each cluster's own.
		this.basicStatictics = basicStatictics;
	}
}
