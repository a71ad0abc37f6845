package zml.lib;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;

import zml.lib.clustering.kprototypes.*;
import zml.lib.clustering.kprototypes.PerformanceMetrics.PerformanceIndicator;
import zml.lib.exception.*;
import zml.lib.learning.decisiontree.*;
import zml.lib.learning.randomforest.*;
import zml.lib.loganalytics.templategeneration.*;
import zml.lib.modelexplainability.ModelExplanations;

public class JobsTest {

	// both columns separate the classes; column 1 has the lower spread, so the root splits on it
	static final double[][] X = { { 1, 0.1 }, { 2, 0.2 }, { 3, 0.3 }, { 4, 0.4 }, { 10, 1.1 }, { 11, 1.2 }, { 12, 1.3 }, { 13, 1.4 } };
	static final double[] Y = { 0, 0, 0, 0, 1, 1, 1, 1 };
	// column 1 is constant and is dropped
	static final double[][] R = { { 1, 7 }, { 2, 7 }, { 3, 7 }, { 4, 7 } };
	static final double[] RY = { 1, 2, 3, 4 };

	static DecisionTree tree(double[][] x, double[] y, TargetType type) throws ZMLException {
		DecisionTree tree = new DecisionTree();
		tree.fit(x, y, type);
		return tree;
	}

	@Test
	public void decisionTreeClassification() throws Exception {
		DecisionTree tree = new DecisionTree();
		assertArrayEquals(new double[] { 0, 1 }, tree.fit(X, Y, TargetType.ORDINAL, new double[][] { { 0, 0 }, { 20, 2 } }, false), 0);
		DecisionTree fitted = tree(X, Y, TargetType.ORDINAL);
		assertEquals(1, fitted.classificationPrediction(new double[] { 11.5, 1.25 }));
		assertArrayEquals(Y, fitted.query(X), 0);
		assertEquals(100, fitted.getClassificationAccuracy(), 0);
		assertArrayEquals(new double[] { 0.25, 0.75 }, fitted.getPredictionProbability(new double[][] { { 12, 1.3 } })[0], 1e-9);
		assertArrayEquals(new double[] { 0, 1 }, fitted.getFeatureImportance(), 1e-9);
		assertThrows(ZMLException.class, () -> fitted.query(new double[] { 1 }));
		assertEquals(2920, assertThrows(ZMLException.class, () -> tree(X, new double[8], TargetType.ORDINAL)).getErrorCode());
		assertEquals(2902, assertThrows(ZMLException.class, () -> tree(new double[][] { { 1 }, { 1 } }, new double[] { 0, 1 }, TargetType.ORDINAL)).getErrorCode());
		// a leaf with no strict majority takes its most frequent class
		assertEquals(0, tree(new double[][] { { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 1 } }, new double[] { 1, 0, 0, 0, 2, 2, 3 }, TargetType.ORDINAL).query(new double[] { 0 }), 0);
		// each side's entropy is weighted by its share of the rows: the splits gain 1 - 3h/4, h - 2/3 and 1
		double h = (Math.log(3) + 2 * Math.log(1.5)) / 3 / Math.log(2);
		assertArrayEquals(new double[] { 4 / 3.0 + h / 4 }, tree(new double[][] { { 1 }, { 2 }, { 3 }, { 4 } }, new double[] { 0, 1, 0, 1 }, TargetType.ORDINAL).getFeatureImportance(), 1e-9);
	}

	@Test
	public void decisionTreeRegression() throws Exception {
		DecisionTree tree = tree(R, RY, TargetType.CONTINUOUS);
		assertEquals(3, tree.query(new double[] { 3, 7 }), 0);
		assertArrayEquals(RY, tree.regressionPrediction(R), 0);
		assertEquals(0, tree.getRegressionRMSE(), 0);
		assertEquals(2928, assertThrows(ZMLException.class, tree::getFeatureImportance).getErrorCode());
		assertEquals(2900, assertThrows(ParameterException.class, () -> new DecisionTree().setMinSamplesSplit(0).fit(R, RY, TargetType.CONTINUOUS)).getErrorCode());
		assertEquals(2901, assertThrows(ParameterException.class, () -> new DecisionTree().setMaxDepth(0).fit(R, RY, TargetType.CONTINUOUS)).getErrorCode());
	}

	@Test
	public void randomForestClassification() throws Exception {
		RandomForestClassification forest = new RandomForestClassification();
		forest.setnTrees(10);
		assertArrayEquals(new double[] { 0, 1 }, forest.fit(X, Y, new double[][] { { 0, 0 }, { 20, 2 } }), 0);
		// a second fit replaces the first one's trees
		forest.fit(X, Y);
		assertEquals(10, forest.getRandomForest().size());
		assertEquals(1, forest.query(new double[] { 11, 1.1 }), 0);
		assertTrue(forest.getOutOfBagClassificationAccuracy() > 50);
		double[] probability = forest.getPredictionProbability(new double[][] { { 12, 1.3 } })[0];
		assertTrue(probability[1] > probability[0]);
		assertArrayEquals(new double[] { 0, 1 }, forest.getFeatureImportance(), 1e-9);
		forest.setnTrees(101);
		assertEquals(2919, assertThrows(ParameterException.class, () -> forest.fit(X, Y)).getErrorCode());
		// a sample of rows 0 and 1 alone has a constant column and builds no tree; the trees built
		// answer and each fits at least 2 of its 3 rows. A sample of all rows leaves none out of bag
		// and no out-of-bag accuracy; the trees that leave row 1 out all miss it
		RandomForestClassification rare = new RandomForestClassification();
		rare.setnTrees(100);
		assertArrayEquals(new double[] { 1 }, rare.fit(new double[][] { { 0 }, { 0 }, { 1 } }, new double[] { 0, 1, 1 }, new double[][] { { 1 } }), 0);
		assertTrue(rare.getClassificationAccuracy() > 66);
		assertEquals(0, rare.getOutOfBagClassificationAccuracy(), 0);
	}

	@Test
	public void importanceSkipsAColumnConstantInEveryRow() throws Exception {
		double[][] x = new double[20][];
		double[] y = new double[20];
		for (int i = 0; i < 20; i++) {
			// column 1 has the lower spread, so each root splits on it
			x[i] = new double[] { 7, i, (i * 7) % 5 * 10 };
			y[i] = i >= 10 ? 1 : 0;
		}
		for (int fit = 0; fit < 10; fit++) {
			RandomForestClassification forest = new RandomForestClassification();
			forest.fit(x, y);
			for (double[] importance : List.of(tree(x, y, TargetType.ORDINAL).getFeatureImportance(), forest.getFeatureImportance())) {
				assertEquals(0, importance[0], 0);
				assertTrue(importance[1] > importance[2]);
			}
		}
	}

	@Test
	public void forestTreesQueryTheForestColumns() throws Exception {
		// columns 0 to 2 are constant in many bootstrap samples; column 3 alone separates the classes
		double[][] x = new double[20][];
		double[] y = new double[20], index = new double[20];
		for (int i = 0; i < 20; i++) {
			x[i] = new double[] { i == 3 ? 1 : 0, i == 11 ? 1 : 0, i == 16 ? 1 : 0, i };
			y[i] = i >= 10 ? 1 : 0;
			index[i] = i;
		}
		double[][] queries = { { 0, 0, 0, 2 }, { 0, 0, 0, 17 }, { 0, 0, 0, 5 }, { 0, 0, 0, 14 } };
		for (int fit = 0; fit < 10; fit++) {
			// a tree whose sampled columns are constant in a node stops there, so about a quarter of
			// trees miss a query; 100 trees keep the vote from turning with them
			RandomForestClassification forest = new RandomForestClassification();
			forest.setnTrees(100);
			assertArrayEquals(new double[] { 0, 1, 0, 1 }, forest.fit(x, y, queries), 0);
			double[] importance = forest.getFeatureImportance();
			assertTrue(importance[3] > Math.max(importance[0], Math.max(importance[1], importance[2])));
		}
		// regression predictions fall on the side of the target mean 9.5 that their query's column 3 lies on
		double[] prediction = new RandomForestRegression().fit(x, index, queries);
		assertTrue(Math.max(prediction[0], prediction[2]) < 9.5 && Math.min(prediction[1], prediction[3]) > 9.5);
	}

	@Test
	public void randomForestRegression() throws Exception {
		double[][] x = new double[20][];
		double[] y = new double[20];
		for (int i = 0; i < 20; i++) {
			x[i] = new double[] { i, 5 };
			y[i] = 3 * i;
		}
		RandomForestRegression forest = new RandomForestRegression();
		forest.setnTrees(10);
		forest.fit(x, y);
		assertEquals(30, forest.query(new double[] { 10, 5 }), 6);
		assertEquals(30, forest.query(new double[][] { { 10, 5 } })[0], 6);
		assertTrue(forest.getRegressionRMSE() < 3);
		assertTrue(forest.getOutOfBagregressionRMSE() > 0 && forest.getOutOfBagregressionRMSE() < 17);
		// a sample without row 29 has a constant column and builds no tree: the errors and a point's
		// prediction are over the trees built (out-of-bag error near 8.7), and a second fit
		// replaces the first one's trees
		double[][] rare = new double[30][];
		double[] index = new double[30];
		for (int i = 0; i < 30; i++) {
			rare[i] = new double[] { i == 29 ? 1 : 0 };
			index[i] = i;
		}
		forest.setnTrees(100);
		forest.fit(rare, index);
		forest.fit(rare, index);
		assertTrue(forest.getRandomForest().size() < 100);
		assertTrue(forest.getOutOfBagregressionRMSE() > 7.5);
		assertEquals(forest.query(new double[][] { { 0 } })[0], forest.query(new double[] { 0 }), 1e-9);
		assertEquals(2918, assertThrows(ZMLException.class, () -> new RandomForestRegression().fit(new double[][] { { 1 }, { 2 } }, new double[] { 1, 2 })).getErrorCode());
	}

	@Test
	public void shapRegression() throws Exception {
		ModelExplanations explanations = new ModelExplanations();
		double[][] shap = explanations.shapImportance(tree(R, RY, TargetType.CONTINUOUS), R, RY);
		// row 0: 1 minus the mean of the other targets, 3
		assertEquals(-2, shap[0][0], 1e-9);
		assertEquals(0, shap[0][1], 0);
		assertArrayEquals(new double[] { 100, 0 }, explanations.getPercentageOfShapValues(shap), 1e-9);
		// mean absolute column values: (2 + 2/3 + 2/3 + 2) / 4
		assertEquals(4 / 3.0, explanations.getAbsoluteShapValues(shap), 1e-9);
	}

	@Test
	public void shapClassification() throws Exception {
		DecisionTree tree = tree(X, Y, TargetType.ORDINAL);
		ModelExplanations explanations = new ModelExplanations();
		// 4 of the 7 other rows move row 0 to the other leaf, each by 0.75 - 0.25
		assertEquals(2 / 7.0, explanations.shapImportance(tree, X, 1)[0][0], 1e-9);
		assertEquals(0, explanations.shapImportance(tree, X, 0)[0][0], 0);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void partialDependence() throws Exception {
		ModelExplanations explanations = new ModelExplanations();
		ArrayList<String> names = new ArrayList<>(List.of("a", "b"));
		Map<String, Object> pdp = explanations.partialDependencePlots(tree(R, RY, TargetType.CONTINUOUS), names, Map.of(), R);
		assertEquals(3.0, ((Map<String, Object>) pdp.get("a")).get("3.0"));
		assertEquals(2.5, ((Map<String, Object>) pdp.get("b")).get("7.0"));
		Map<String, Object> classPdp = explanations.partialDependencePlots(tree(X, Y, TargetType.ORDINAL), names,
				Map.of("b", Map.of("low", 0.1, "high", 1.1)), X, Map.of("no", 1.0, "yes", 2.0));
		Map<String, Object> low = (Map<String, Object>) ((Map<String, Object>) classPdp.get("b")).get("low");
		assertEquals(0.75, (double) low.get("no"), 1e-9);
		assertEquals(0.25, (double) low.get("yes"), 1e-9);
	}

	@Test
	public void individualConditionalExplanations() throws Exception {
		ModelExplanations explanations = new ModelExplanations();
		ArrayList<String> names = new ArrayList<>(List.of("a", "b"));
		Map<String, Map<String, String>> ice = explanations.individualConditionalExplanations(tree(R, RY, TargetType.CONTINUOUS), names, R, true);
		assertEquals(List.of("a", "b"), new ArrayList<>(ice.get("Row0").keySet()));
		assertEquals("-1.5", ice.get("Row0").get("a"));
		assertEquals("0.0", ice.get("Row0").get("b"));
		ice = explanations.individualConditionalExplanations(tree(X, Y, TargetType.ORDINAL), names, X, false);
		assertEquals(8, ice.size());
		// each row's class has 0.75; with b set to each of its values it gets 0.75 four times and 0.25 four times
		for (Map<String, String> row : ice.values())
			assertEquals(Map.of("a", "0.0", "b", String.valueOf(Math.log(0.75 / 0.5))), row);
	}

	static final List<String> LOGS = List.of("user alice logged in from host1", "user bob logged in from host2", "disk sda1 is full");

	static Map<String, Object> template(List<Map<String, Object>> templates, String template) {
		return templates.stream().filter(t -> template.equals(t.get("Template"))).findFirst().orElseThrow();
	}

	@Test
	public void templateGeneration() throws Exception {
		Map<String, Object> user = template(new TemplateGenerator().generate(LOGS), "user,*,logged,in,from,*");
		assertEquals(2, user.get("TotalCount"));
		assertEquals(List.of(0, 1), user.get("LogIndices"));
		assertEquals(List.of("alice", "bob"), ((Map<?, ?>) user.get("DynamicFields")).get(1));
		// a token that starts with a special character, and a dash before a digit, add no empty token
		template(new TemplateGenerator().generate(List.of("[worker1] app-2 started")), "[,worker1],app,-2,started");
	}

	@Test
	public void templateUpdate() throws Exception {
		TemplateGenerator generator = new TemplateGenerator();
		generator.train(LOGS);
		List<Map<String, Object>> templates = generator.update(List.of("fan speed high", "user carol logged in from host3"));
		assertEquals(3, template(templates, "user,*,logged,in,from,*").get("TotalCount"));
		assertEquals(List.of(1), template(templates, "user,*,logged,in,from,*").get("LogIndices"));
		assertEquals(List.of(0), template(templates, "fan,speed,high").get("LogIndices"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void templateQuery() throws Exception {
		TemplateGenerator generator = new TemplateGenerator();
		generator.train(LOGS);
		Map<String, Object> result = generator.query(List.of("user dan logged in from host4", "kernel panic now"));
		List<Map<String, Object>> templates = (List<Map<String, Object>>) result.get("Templates");
		// 1 of 2 logs is below the trained share of 2 of 3
		assertEquals("Lower", template(templates, "user * logged in from *").get("CountBasedAnomaly"));
		assertTrue(templates.contains(Map.of("TemplateNotFound", "kernel panic now")));
		assertFalse(result.containsKey("CountBasedAnomaly"));
		// the unmatched log was learnt, and a batch far above the seeded count is flagged
		result = generator.query(Collections.nCopies(10, "kernel panic now"));
		assertEquals("Upper", result.get("CountBasedAnomaly"));
		assertEquals(10, template((List<Map<String, Object>>) result.get("Templates"), "kernel panic now").get("TotalCount"));
		assertEquals("Lower", generator.query(List.of("disk sda1 is full")).get("CountBasedAnomaly"));
		assertEquals(2929, assertThrows(InputDataException.class, () -> generator.query(List.of())).getErrorCode());
		// a cluster with no statistics yet whose template the query matched is seeded from its count
		LogCluster fan = new LogCluster(new String[] { "fan", "on" }, 0);
		LogCluster.updateStatistics(4, new Template(new HashMap<>(Map.of(2, new ArrayList<>(List.of(fan))))),
				new HashMap<>(Map.of("fan on", new LinkedHashMap<>(Map.of(0, new String[] { "fan", "on" })))));
		assertEquals(0.25, fan.getBasicStatistics().getMean(), 0);
	}

	static final double[][] NUMERIC = { { 1, 1 }, { 1.2, 0.8 }, { 0.9, 1.1 }, { 1.1, 1 }, { 10, 10 }, { 10.2, 9.8 }, { 9.9, 10.1 }, { 10.1, 10 } };
	static final String[][] COLOUR = { { "red" }, { "red" }, { "red" }, { "red" }, { "blue" }, { "blue" }, { "blue" }, { "blue" } };

	@Test
	public void kPrototypes() {
		for (boolean normalize : new boolean[] { false, true }) {
			KPrototypeResult result = new KPrototypes().fit(NUMERIC, COLOUR, 2, 1, normalize, PerformanceIndicator.CHINDEX_DBINDEX_PURITY);
			assertArrayEquals(new int[] { 0, 0, 0, 0, 1, 1, 1, 1 }, result.getClusterIndexWrtData());
			assertEquals(100, result.getPurity(), 1e-9);
			assertTrue(result.getChIndex() > 0);
			assertTrue(Double.isFinite(result.getDbIndex()));
			assertEquals(2, result.getfStatistics().length);
			assertEquals(-2, result.getSilhouetteScore(), 0);
			assertEquals(normalize ? 1 : 10.05, result.getCluster().get(1).getNumericCentroid()[0], 0.1);
			assertArrayEquals(new String[] { "blue" }, result.getCluster().get(1).getCategoricalPrototype());
		}
		KPrototypeResult result = new KPrototypes().fit(NUMERIC, COLOUR, 2, 1, false, PerformanceIndicator.SILHOUETTE_COEFFICIENT);
		assertTrue(result.getSilhouetteScore() > 0.9);
		assertEquals(0, result.getChIndex(), 0);
		// clusters {0} and {10, 11, 12} of differing sizes: a singleton scores 0, a point's own distance is
		// left out of its mean, and F weighs each cluster by its size around the mean of all points, 8.25
		result = new KPrototypes().fit(new double[][] { { 0 }, { 10 }, { 11 }, { 12 } }, new String[][] { { "red" }, { "blue" }, { "blue" }, { "blue" } },
				2, 1, false, PerformanceIndicator.SILHOUETTE_COEFFICIENT);
		assertEquals((0 + (97.5 / 100 + 120 / 121.0 + 141.5 / 144) / 3) / 2, result.getSilhouetteScore(), 1e-9);
		assertArrayEquals(new double[] { (8.25 * 8.25 + 3 * 2.75 * 2.75) / (2 / 2.0) }, result.getfStatistics(), 1e-9);
	}
}
