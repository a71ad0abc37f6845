/*
 * Computes explanation scores for an ExplainableModel: SHAP-style importances, partial dependence
 * values and individual conditional expectation values. Each method builds changed copies of the
 * input rows in which one feature's values are swapped or forced. It then runs the model's
 * regression prediction or class probabilities on those copies and reduces the outputs to averages
 * or differences. Most of the work fans out over parallel streams; worker lambdas store a
 * ZMLException in a one-element array, and it is rethrown after the stream finishes. The public
 * partial dependence and ICE methods loop over features or rows and pass each one to the private
 * per-feature helpers.
 */
package zml.lib.modelexplainability;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import zml.lib.exception.InputDataException;
import zml.lib.exception.ZMLException;
import zml.lib.statistics.BasicStatistics;
import zml.lib.utils.common.MathUtils;
import zml.lib.utils.common.MatrixUtils;

/**
 * Holds no instance state: every method works only on its arguments and the static constants.
 */
public class ModelExplanations {

    /**
     * Written to only by the classification pdpValues, when a class column has no matching label.
     */
    private static final Logger LOGGER = Logger.getLogger(  ModelExplanations.class.getName( ) );
    /**
     * These three constants are the pieces that createString and computeBinRange join into quoted
     * key/value fragments.
     */
    private static final String DOUBLE_QUOTES = "\"";
    private static final String COMMA = ",";
    private static final String COLON = ":";

    /**
     * This function signature is only for continuous/regression data. For classification data, use the other function
     * Signature. shapImportance - for each sample, replace one feature of the sample with the values of that feature
     * in the other samples and predict the output. Calculate the difference between the actual output and the new
     * outputs (sample wise). Like that, calculate the difference for all data. The average difference value of each
     * feature is interpreted.
     *
     * @param model
     * @param data
     * @param target
     * @return double[][]
     * @throws ZMLException
     */
    public double[][] shapImportance( ExplainableModel model, double[][] data, double[] target ) throws ZMLException {
        // Assumes at least one row, and data[0] sets the feature count for every row. The result
        // has one row per sample and one column per feature.
        int nOfFeatures = data[0].length;
        int nOfSamples = data.length;
        // Identity mapping 0..n-1, so featureIndex[eachFeature] is just eachFeature.
        int[] featureIndex = new int[nOfFeatures];
        for ( int index = 0; index < nOfFeatures; index++ ) {
            featureIndex[index] = index;
        }
        // Lambdas cannot throw checked exceptions, so a worker stores its exception here; if
        // several fail, only the last one stored is rethrown below.
        ZMLException[] exception = new ZMLException[1];
        double[][] shapValues = new double[nOfSamples][nOfFeatures];
        // Features run in parallel, and each task writes only its own column of shapValues.
        IntStream.range( 0, nOfFeatures ).parallel().forEach( eachFeature -> {
            for ( int eachData = 0; eachData < nOfSamples; eachData++ ) {
                try {
                    // For sample i, permuteDataForShap returns n-1 copies of sample i, each with
                    // this feature taken from a different other sample; the model predicts all of
                    // them.
                    double[] predictions = model.regressionPrediction( permuteDataForShap( data, data[eachData],
                            eachData, featureIndex[eachFeature] ) );
                    // The score is the mean of target minus each prediction. For example, target
                    // 10 with predictions 8 and 9 gives (2 + 1) / 2 = 1.5.
                    shapValues[eachData][eachFeature] = shapValues( target[eachData], predictions );// actual, predict
                } catch ( ZMLException e ) {
                    exception[0] = e;
                }
            }
        } );
        if ( exception[0] != null ) {
            // Rethrown with the stored exception's error code and message.
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
        return shapValues;
    }

    /**
     * Gives each feature's share of the total absolute SHAP mass. Absolute values are summed per
     * column, divided by the grand total and multiplied by 100. For example, column sums 3 and 1
     * give 75 and 25.
     */
    public double[] getPercentageOfShapValues( double shapValues[][] ) throws ZMLException {
        int nOfSamples = shapValues.length;
        int nOfFeatures = shapValues[0].length;
        double[] shapValueOfFeature = new double[nOfSamples];
        double absoluteShapValue[] = new double[nOfFeatures];
        for ( int eachFeature = 0; eachFeature < nOfFeatures; eachFeature++ ) {
            shapValueOfFeature = MatrixUtils.getColumn( shapValues, eachFeature );
            absoluteShapValue[eachFeature] = MathUtils.absoluteSum( shapValueOfFeature );
        }
        // If every SHAP value is zero, totalSum is 0 and each percentage comes out NaN (0/0).
        double totalSum = MathUtils.sum( absoluteShapValue );
        int length = absoluteShapValue.length;
        double[] percentages = new double[length];
        for ( int eachShapValue = 0; eachShapValue < length; eachShapValue++ ) {
            percentages[eachShapValue] = ( absoluteShapValue[eachShapValue] / totalSum ) * 100;
        }
        return percentages;
    }

    /**
     * shap importance for classification data, all over one data signature.
     *
     * @param model
     * @param data
     * @param featureIndex
     * @return double[][]
     * @throws ZMLException
     */
    public double[][] shapImportance( ExplainableModel model, double[][] data, int featureIndex ) throws ZMLException {
        // Explains a single feature, given by featureIndex, for every class at once. The result
        // has one row per sample and one column per probability column.
        int length = data.length;
        double[][] classWisePredictionProbability;
        // Unchanged class probabilities for every row; computed once and only read by the parallel
        // workers.
        classWisePredictionProbability = model.getPredictionProbability( data );
        // Width is the number of probability columns the model returns for row 0.
        double[][] shapValues = new double[length][classWisePredictionProbability[0].length];
        ZMLException[] exception = new ZMLException[1];
        // Rows run in parallel, and each task replaces only its own row of shapValues.
        IntStream.range( 0, length ).parallel().forEach( eachData -> {
            try {
                // Builds n-1 variants of this row, with the chosen feature taken from each other
                // row, and gets class probabilities for all of them.
                double[][] permutedProbability = model.getPredictionProbability( permuteDataForShap( data, data[eachData],
                        eachData, featureIndex ) );
                // Per-class average of the original probability minus each permuted probability;
                // see calculateShapValues.
                shapValues[eachData] = calculateShapValues( classWisePredictionProbability[eachData],
                        permutedProbability );
            } catch ( ZMLException e ) {
                exception[0] = e;
            }
        } );
        if ( exception[0] != null ) {
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
        // remove second col for binary and predict_proba usage.
        return shapValues[0].length == 2 ? MatrixUtils.removeColumn( shapValues, 1 ) : shapValues;
    }

    /**
     * utility function, used to calculate double[] calculateShapValues of a single data (classwise) through avgerage --
     * sum of (originalProbability of eachclass - permutedProbability) for each permutated data / no of
     * permutedProbability (ie, no of iterations)
     *
     * @param originalProbability
     * @param permutedProbabilities
     * @return double[]
     */
    private double[] calculateShapValues( double[] originalProbability, double[][] permutedProbabilities ) {
        // Sums the per-class differences over all permuted rows, then divides by the row count.
        // For example, original [0.7, 0.3] with permuted [[0.6, 0.4], [0.5, 0.5]] sums to [0.3,
        // -0.3] and gives [0.15, -0.15].
        double shapValues[] = new double[originalProbability.length];
        // Held as a double so the division below is floating point. With no permuted rows, which
        // happens when the data has a single row, every entry becomes 0/0 = NaN.
        double length = permutedProbabilities.length;
        for ( double[] eachInstanceProbability : permutedProbabilities ) {
            for ( int eachClass = 0; eachClass < eachInstanceProbability.length; eachClass++ ) {
                shapValues[eachClass] += ( originalProbability[eachClass] - eachInstanceProbability[eachClass] );
            }
        }
        for ( int eachValue = 0; eachValue < shapValues.length; eachValue++ ) {
            shapValues[eachValue] = ( shapValues[eachValue] ) / length;
        }
        return shapValues;
    }

    /**
     * Reduces a sample-by-column matrix to one number: the mean absolute value of each column,
     * summed over columns. For example, columns [0.2, -0.4] and [0.1, -0.1] give 0.3 + 0.1 = 0.4.
     */
    public double getAbsoluteShapValues( double shapValues[][] ) throws InputDataException {
        double[] averageShapValues = new double[shapValues[0].length];
        double[] classWiseShapValues = null;
        int nOfSamples = shapValues.length;
        for ( int eachClass = 0; eachClass < shapValues[0].length; eachClass++ ) {
            classWiseShapValues = MatrixUtils.getColumn( shapValues, eachClass );
            averageShapValues[eachClass] = MathUtils.absoluteSum( classWiseShapValues ) / nOfSamples;
        }
        return MathUtils.sum( averageShapValues );
    }

    /**
     * Unlike the matrix overload, this uses the signed values as they are. Negative entries
     * therefore shrink the total, and results can fall outside 0..100; [3, -1] gives 150 and -50.
     */
    public double[] getPercentageOfShapValues( double shapValues[] ) throws InputDataException {
        double totalSum = MathUtils.sum( shapValues );
        double[] percentages = new double[shapValues.length];
        for ( int eachShapValue = 0; eachShapValue < shapValues.length; eachShapValue++ ) {
            percentages[eachShapValue] = ( shapValues[eachShapValue] / totalSum ) * 100;
        }
        return percentages;
    }

    /**
     * Partial dependence plot for classification and regression
     *
     * @param model
     * @param featureNames
     * @param labelEncodingMap
     * @param data
     * @return Map<String, Object> pdpValues
     * @throws ZMLException
     */
    public Map<String, Object> partialDependencePlots( ExplainableModel model, ArrayList<String> featureNames,
            Map<String, Map<String, Double>> labelEncodingMap, double[][] data )
                    throws ZMLException {
        // Keyed by feature name, each value being the value-to-mean-prediction map from the
        // regression pdpValues.
        Map<String, Object> pdpValues = new HashMap<>( );
        int featureLength = featureNames.size( );
        Map<String, Double> encodedMap;
        Map<String, Object> pdpMap;
        // Names are matched to data columns by position, so featureNames must follow the column
        // order of data.
        for ( int featureIndex = 0; featureIndex < featureLength; featureIndex++ ) {
            String featureName = featureNames.get( featureIndex );
            // A feature with no encoding entry gets an empty map, which pdpValues treats as
            // numeric and answers from the values observed in data.
            encodedMap = labelEncodingMap.getOrDefault( featureName, new HashMap<>( ) );
            pdpMap = pdpValues( model, data, encodedMap, featureIndex );
            pdpValues.put( featureName, pdpMap );
        }
        return pdpValues;
    }

    /**
     * Partial dependence plot for classification
     *
     * @param model
     * @param featureNames
     * @param labelEncodingMap
     * @param data
     * @param targetLabelMap
     * @return Map<String, Object> pdpValues
     * @throws ZMLException
     */
    public Map<String, Object> partialDependencePlots( ExplainableModel model, ArrayList<String> featureNames,
            Map<String, Map<String, Double>> labelEncodingMap, double[][] data, Map<String, Double> targetLabelMap )
                    throws ZMLException {
        // Same loop as the regression overload, but it passes targetLabelMap so each class column
        // can be named in the result.
        int featureLength = featureNames.size( );
        Map<String, Object> pdpValues = new HashMap<>( );
        Map<String, Object> featurePdp;
        Map<String, Double> encodedMap;
        String feature;
        for ( int featureIndex = 0; featureIndex < featureLength; featureIndex++ ) {
            feature = featureNames.get( featureIndex );
            encodedMap = labelEncodingMap.getOrDefault( feature, new HashMap<>( ) );
            featurePdp = pdpValues( model, data, encodedMap, featureIndex, targetLabelMap );
            pdpValues.put( feature, featurePdp );
        }
        return pdpValues;
    }

    // featurewise ice values, key will be row index and value will be ice values
    public Map<String, Map<String, String>> individualConditionalExplanations( ExplainableModel model,
            ArrayList<String> featureNames, double[][] data, boolean regression ) throws ZMLException, IOException {
        // Keyed "Row0", "Row1" and so on in row order; LinkedHashMap keeps that insertion order.
        Map<String, Map<String, String>> instanceWiseICEValues = new LinkedHashMap<>( );
        Map<String, String> featureWiseICEValues = new LinkedHashMap<>( );
        String instance = "Row";
        double[] predictions = null;
        // Stays all zeros for regression, where iceValues does not read the class.
        int[] predictedClasses = new int[data.length];
        // In regression, each row's reference value is the model's own prediction for that row.
        if ( regression ) {
            predictions = model.regressionPrediction( data );
        } else {
            // each row's largest class probability, and that class
            double[][] probabilities = model.getPredictionProbability( data );
            predictions = new double[data.length];
            for ( int eachData = 0; eachData < data.length; eachData++ ) {
                for ( int eachClass = 0; eachClass < probabilities[eachData].length; eachClass++ ) {
                    // The search starts at class 0, and strict > keeps the lower index on ties, so
                    // [0.4, 0.4, 0.2] picks class 0 with 0.4.
                    if ( probabilities[eachData][eachClass] > probabilities[eachData][predictedClasses[eachData]] ) {
                        predictedClasses[eachData] = eachClass;
                    }
                }
                predictions[eachData] = probabilities[eachData][predictedClasses[eachData]];
            }
        }
        // Rows are processed one after another; the parallel work happens inside iceValues, across
        // features.
        for ( int eachData = 0; eachData < data.length; eachData++ ) {
            featureWiseICEValues = new LinkedHashMap<>( );
            iceValues( model, data, eachData, predictions[eachData], predictedClasses[eachData], featureNames, featureWiseICEValues, regression );
            // Each row's feature map is reordered by descending absolute ICE value before it is
            // stored.
            instanceWiseICEValues.put( instance + eachData, sortMapByValuesDescending( featureWiseICEValues ) );
        }
        return instanceWiseICEValues;
    }

    /**
     * @param encoding
     * @param data
     * @param featureIndex
     * @param labelEncodingMap
     * @return double[]
     */
    private double[] getUniqueValueSet( boolean encoding, double[][] data, int featureIndex,
            Map<String, Double> labelEncodingMap ) {
        // encoding is true when the label map is empty. In that case the candidates are the
        // distinct values seen in this column, in first-seen order.
        double[] featureArray = new double[data.length];
        double[] uniqueValuesSet = null;
        if ( encoding ) {
            // unique values of input data
            for ( int eachData = 0; eachData < data.length; eachData++ ) {
                featureArray[eachData] = data[eachData][featureIndex];
            }
            // getting unique value
            uniqueValuesSet = Arrays.stream( featureArray ).distinct( ).toArray( );
        } else {
            // unique values of labelEncodingMap
            uniqueValuesSet = new double[labelEncodingMap.size( )];
            int eachValue = 0;
            for ( Map.Entry<String, Double> entrySet : labelEncodingMap.entrySet( ) ) {
                uniqueValuesSet[eachValue] = entrySet.getValue( );
                eachValue++;
            }
        }
        return uniqueValuesSet;
    }

    /**
     * classification - pdpValues of each feature derived into class wise prediction of average probability value. input
     * to the heatmap
     * 
     * @param model
     * @param inputData
     * @param labelEncodingMap
     * @param featureIndex
     * @param targetLabelMap
     * @return Map<String, Object> pdpForEachResult
     * @throws ZMLException
     */
    public Map<String, Object> pdpValues( ExplainableModel model, double[][] inputData,
            Map<String, Double> labelEncodingMap, int featureIndex,
            Map<String, Double> targetLabelMap )
                    throws ZMLException {
        // Works on a copy of inputData and takes the column count from its first row.
        double[][] data = MatrixUtils.copy( inputData );
        // Throws INPUT_DATA_INVALID when featureIndex is greater than the column count.
        if ( featureIndex > data[0].length ) {
            throw new InputDataException( InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
                    "The Index should be from 0 to the size of data" );
        }
        // An empty map means the feature is numeric, and candidates come from the data itself.
        boolean encoding = labelEncodingMap.isEmpty( );
        double[] uniqueValuesOfFeature = getUniqueValueSet( encoding, data, featureIndex, labelEncodingMap );
        // One row per candidate value, with width set by the number of target labels; each row is
        // then replaced by the model's returned array.
        double[][] pdpValuesOfFeature = new double[uniqueValuesOfFeature.length][targetLabelMap.size( )];
        ZMLException[] exception = new ZMLException[1];
        // Candidate values run in parallel, and each task writes only its own row.
        IntStream.range( 0, uniqueValuesOfFeature.length ).parallel().forEach( uniqueValue -> {
            // The whole dataset, with this feature forced to the candidate value in every row.
            double[][] permutedData = permuteDataForPDP( data, featureIndex, uniqueValuesOfFeature[uniqueValue] );
            try {
                // actual values
                pdpValuesOfFeature[uniqueValue] = model.getMeanPredictionProbability( permutedData );
            } catch ( ZMLException e ) {
                exception[0] = e;
            }
        } );
        if ( exception[0] != null ) {
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
        Map<String, Object> pdpForEachResult = new HashMap<>( );
        String unique = "";
        String classLabel = "";
        double[] classWisePDP = null;
        for ( int eachValue = 0; eachValue < pdpValuesOfFeature.length; eachValue++ ) {
            double value = uniqueValuesOfFeature[eachValue];
            // Numeric features use the double's string form, such as "3.0". Encoded ones use the
            // first label whose code equals the value, or null if none matches; candidates that
            // map to the same key overwrite one another in the result.
            unique = encoding ? String.valueOf( value ) : labelEncodingMap.entrySet( ).stream( )
                    .filter( entry -> entry.getValue( ).equals( value ) ).map( Map.Entry::getKey ).findFirst( )
                    .orElse( null );
            Map<String, Object> classMap = new HashMap<>( );
            classWisePDP = pdpValuesOfFeature[eachValue];
            for ( int eachPDP = 0; eachPDP < classWisePDP.length; eachPDP++ ) {
                // Class columns are tied to targetLabelMap codes by position plus one: column 0
                // matches the label coded 1.0, column 1 the label coded 2.0. The == below unboxes
                // the Double, so the match is exact numeric equality.
                double entryValue = eachPDP + 1.0;
                classLabel = targetLabelMap.entrySet( ).stream( )
                        .filter( entry -> entry.getValue( ) == entryValue )
                        .map( Map.Entry::getKey )
                        .findFirst( )
                        .orElse( null );
                // With no label for that code, the value is logged and stored under
                // "UnknownLabel"; several such columns share that key, so the last one stored
                // remains.
                if ( classLabel != null ) {
                    classMap.put( classLabel, classWisePDP[eachPDP] );
                } else {
                    LOGGER.log( Level.SEVERE, "classLabel returned null at feature : {0} PDP : {1} entryValue : {2} ,",
                            new Object[] { eachValue, eachPDP, entryValue } );
                    LOGGER.log( Level.INFO, "targetLabelMap values: {0}", targetLabelMap.values( ) );
                    classMap.put( "UnknownLabel", classWisePDP[eachPDP] );
                }
            }
            pdpForEachResult.put( unique, classMap );
        }
        return pdpForEachResult;
    }

    /**
     * regression - pdpValues of each feature derived, pdpValues of a single perticular feature added into
     * pdpValuesOfFeature[]. input to the trend.
     * 
     * @param model
     * @param inputData
     * @param labelEncodingMap
     * @param featureIndex
     * @return Map<String, Object> pdpForEachResult
     * @throws ZMLException
     */
    private Map<String, Object> pdpValues( ExplainableModel model, double[][] inputData,
            Map<String, Double> labelEncodingMap, int featureIndex ) throws ZMLException {

        // Same steps as the classification overload, but each candidate value yields one mean
        // regression prediction instead of a class vector.
        double[][] data = MatrixUtils.copy( inputData );
        if ( featureIndex > data[0].length ) {
            throw new InputDataException( InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
                    "The Index should be from 0 to the size of data" );
        }
        boolean encoding = labelEncodingMap.isEmpty( );
        double[] uniqueValuesOfFeature = getUniqueValueSet( encoding, data, featureIndex, labelEncodingMap );
        double[] pdpValuesOfFeature = new double[uniqueValuesOfFeature.length];
        ZMLException[] exception = new ZMLException[1];
        IntStream.range( 0, uniqueValuesOfFeature.length ).parallel().forEach( uniqueValue -> {
            double[][] permutedData = permuteDataForPDP( data, featureIndex, uniqueValuesOfFeature[uniqueValue] );
            try {
                // actual values
                double[] predictions = model.regressionPrediction( permutedData );
                // Average prediction across all rows with the feature forced; predictions 2, 4 and
                // 6 give 4.0.
                pdpValuesOfFeature[uniqueValue] = ( new BasicStatistics( predictions ) ).getMean( );
            } catch ( ZMLException e ) {
                exception[0] = e;
            }
        } );
        if ( exception[0] != null ) {
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
        String unique = "";
        Map<String, Object> pdpForEachResult = new HashMap<>( );
        for ( int eachValue = 0; eachValue < pdpValuesOfFeature.length; eachValue++ ) {
            double value = uniqueValuesOfFeature[eachValue];
            unique = ( ( encoding ) ? String.valueOf( value )
                    : labelEncodingMap.entrySet( ).stream( )
                            .filter( entry -> entry.getValue( ).equals( value ) ).map( Map.Entry::getKey )
                            .findFirst( )
                            .orElse( null ) );
            // Maps the label or numeric string to its mean prediction.
            pdpForEachResult.put( unique, pdpValuesOfFeature[eachValue] );
        }
        return pdpForEachResult;
    }

    // ice values of each feature for a single instance
    private void iceValues( ExplainableModel model, double[][] data, int instanceIndex, double target, int targetClass,
            ArrayList<String> featureNames, Map<String, String> featureWiseICEValues, boolean regression )
                    throws ZMLException {
        // Handles one row, instanceIndex, and runs its features in parallel; the stream variable
        // indexes features (columns of data).
        ZMLException[] exception = new ZMLException[1];
        IntStream.range( 0, data[0].length ).parallel().forEach( eachData -> {
            double[] predictions = null;
            double[] uniqueValuesOfFeature = null;
            double iceValue = 0.0;
            // each feature gets its own copy of the instance
            double[] permuteArray = new double[data[instanceIndex].length];
            System.arraycopy( data[instanceIndex], 0, permuteArray, 0, data[instanceIndex].length );
            try {
                // Candidate values for this feature are the distinct values of its column across
                // all rows.
                uniqueValuesOfFeature = Arrays.stream( MatrixUtils.getColumn( data, eachData ) ).distinct( )
                        .toArray( );
                // One row per candidate value, each being the instance with this feature set to
                // that value.
                double[][] permutedData = permuteDataForICE( permuteArray, uniqueValuesOfFeature, eachData,
                        data[0].length );
                if ( regression ) {
                    predictions = model.regressionPrediction( permutedData );
                    iceValue = ( new BasicStatistics( predictions ) ).getMean( );
                    // Regression: the row's own prediction minus the mean over the swapped
                    // variants. For example, prediction 10 against a mean of 7 gives 3.
                    iceValue = ( target - iceValue );
                } else {
                    // the mean probability of the row's class over those substituted values
                    predictions = model.getMeanPredictionProbability( permutedData );
                    // Classification: the log of the row's top-class probability over that class's
                    // mean probability under the swaps. For example, 0.8 against 0.4 gives ln 2 ≈
                    // 0.693.
                    iceValue = pdpAndICEValuesClassification( target, new double[] { predictions[targetClass] } );
                }
                // Parallel tasks share this LinkedHashMap, so writes are serialized on it.
                // Insertion order depends on thread timing, which is why the caller re-sorts the
                // map.
                synchronized ( featureWiseICEValues ) {
                    featureWiseICEValues.put( featureNames.get( eachData ), String.valueOf( iceValue ) );
                }
            } catch ( ZMLException e ) {
                exception[0] = e;
            }
        } );
        if ( exception[0] != null ) {
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
    }

    /**
     * ln(actual / mean of predictions). With the one-element array passed from iceValues, the mean
     * is that element itself.
     */
    private double pdpAndICEValuesClassification( double actual, double[] predictions ) throws InputDataException {
        double mean = new BasicStatistics( predictions ).getMean( );
        return Math.log( actual / mean );
    }

    /**
     * Equivalent to actual minus the mean prediction. An empty array gives 0/0 = NaN.
     */
    private double shapValues( double actual, double[] predicted ) {
        int length = predicted.length;
        double additiveValues = 0.0;
        for ( int eachValues = 0; eachValues < predicted.length; eachValues++ ) {
            additiveValues += actual - predicted[eachValues];
        }
        return additiveValues / length;
    }

    /**
     * Returns length-1 rows, skipping instanceIndex. Each row is permuteInstance with column
     * featureIndex taken from one other row. With 3 rows and instance 1, the output holds the
     * instance with that feature from data[0], then from data[2].
     */
    private double[][] permuteDataForShap( double[][] data, double[] permuteInstance, int instanceIndex,
            int featureIndex ) throws InputDataException {
        int length = data.length;
        // A single-row input gives a zero-row result.
        double[][] permutedData = new double[length - 1][data[0].length];
        // Running in parallel works here because each source row maps to its own target row.
        IntStream.range( 0, length ).parallel()
                .filter( eachData -> eachData != instanceIndex )
                .forEach( eachData -> {
                    // rows after the skipped instance move up by one
                    int dataIndex = ( eachData < instanceIndex ) ? eachData : ( eachData - 1 );
                    // Every row of data must have at least permuteInstance.length columns.
                    System.arraycopy( permuteInstance, 0, permutedData[dataIndex], 0, permuteInstance.length );
                    permutedData[dataIndex][featureIndex] = data[eachData][featureIndex];
                } );
        return permutedData;
    }

    /**
     * @param data
     * @param featureIndex
     * @param uniqueValue
     * @return
     */
    private double[][] permuteDataForPDP( double[][] data, int featureIndex, double uniqueValue ) {
        // A fresh full copy of data with column featureIndex set to uniqueValue in every row; the
        // input is left unchanged.
        double[][] permutedData = new double[data.length][data[0].length];
        IntStream.range( 0, data.length ).parallel().forEach( eachData -> {
            for ( int eachFeature = 0; eachFeature < data[0].length; eachFeature++ ) {
                if ( eachFeature == featureIndex ) {
                    permutedData[eachData][eachFeature] = uniqueValue;
                } else {
                    permutedData[eachData][eachFeature] = data[eachData][eachFeature];
                }
            }
        } );
        return permutedData;
    }

    // ice
    private double[][] permuteDataForICE( double[] data, double[] uniqueValuesOfFeature, int featureIndex,
            int nOfFeatures ) throws ZMLException {
        // One row per candidate value, nOfFeatures wide; row k is the instance with featureIndex
        // set to the k-th value.
        double[][] permutedData = new double[uniqueValuesOfFeature.length][nOfFeatures];
        ZMLException[] exception = new ZMLException[1];
        IntStream.range( 0, uniqueValuesOfFeature.length ).parallel().forEach( eachData -> {
            // each row is built from its own copy of the instance
            double[] row = data.clone( );
            row[featureIndex] = uniqueValuesOfFeature[eachData];
            try {
                // Stores the row at index eachData. An InputDataException from it is held and
                // rethrown as a ZMLException after the stream.
                MatrixUtils.setRow( permutedData, row, eachData );
            } catch ( InputDataException e) {
                exception[0] = e;
            }
        } );
        if ( exception[0] != null ) {
            throw new ZMLException( exception[0].getErrorCode( ), exception[0].getMessage( ) );
        }
        return permutedData;
    }

    /**
     * Values must be numeric strings, or parsing throws NumberFormatException. Entries are sorted
     * ascending by absolute value and then copied in reverse, giving descending magnitude:
     * {a:"-3", b:"1", c:"2"} becomes a, c, b.
     */
    private Map<String, String> sortMapByValuesDescending( Map<String, String> map ) {
        List<Map.Entry<String, String>> list = new ArrayList<>( map.entrySet( ) );
        // List.sort is stable, so after the reverse copy, entries of equal magnitude come out in
        // the opposite of their input order.
        list.sort( ( entry1, entry2 ) -> {
            double value1 = Double.parseDouble( entry1.getValue( ) );
            double value2 = Double.parseDouble( entry2.getValue( ) );
            return Double.compare( Math.abs( value1 ), Math.abs( value2 ) );
        } );
        Map<String, String> sortedMap = new LinkedHashMap<>( );
        for ( int eachValue = list.size( ) - 1; eachValue >= 0; eachValue-- ) {
            Map.Entry<String, String> entry = list.get( eachValue );
            sortedMap.put( entry.getKey( ), entry.getValue( ) );
        }
        return sortedMap;
    }

    /**
     * Splits the value range into round(sqrt(n)) equal-width bins. Keys are bin indexes as
     * strings, and values are the positions of the members stored as doubles. For example, 9
     * values spanning 0..9 give 3 bins of width 3, and 4.0 goes to bin "1".
     */
    private Map<String, ArrayList<Double>> binning( double[] data, ArrayList<Double> binMetrics ) {
        Map<String, ArrayList<Double>> bins = new HashMap<>( );
        int length = data.length;
        int numBins = (int)Math.round( Math.sqrt( length ) );
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        double value = 0.0;
        for ( double eachValue : data ) {
            min = ( eachValue < min ) ? eachValue : min;
            max = ( eachValue > max ) ? eachValue : max;
        }
        // If every value is equal, the width is 0, each (value-min)/width is 0/0 = NaN, and
        // (int)NaN is 0, so every position lands in bin "0".
        double binWidth = ( max - min ) / numBins;
        // Assigning each value to a bin
        String bin = "";
        for ( int eachValue = 0; eachValue < length; eachValue++ ) {
            value = data[eachValue];
            bin = String.valueOf( (int)( ( value - min ) / binWidth ) );
            bins.computeIfAbsent( bin, k -> new ArrayList<>( ) ).add( (double)eachValue );
        }
        // binMetrics is an output list: width first, then min, in the positions computeBinRange
        // reads back.
        binMetrics.add( binWidth );
        binMetrics.add( min );
        return bins;
    }

    /**
     * Rebuilds a bin's interval from its index: [min + k*w, min + (k+1)*w]. With min 0, width 3
     * and key "1", it returns "[3.0,6.0]".
     */
    private String computeBinRange( String key, ArrayList<Double> binMetrics ) {
        double binWidth = binMetrics.get( 0 );
        double min = binMetrics.get( 1 );
        int bin = Integer.parseInt( key );
        double binMin = min + bin * binWidth;
        double binMax = min + ( bin + 1 ) * binWidth;
        return "[" + binMin + COMMA + binMax + "]";
    }

    /**
     * Groups positions by the exact string form of each value; [1.0, 2.0, 1.0] gives {"1.0":[0.0,
     * 2.0], "2.0":[1.0]}.
     */
    private Map<String, ArrayList<Double>> getUniqueValuesWithIndices( double[] data ) {
        Map<String, ArrayList<Double>> uniqueValuesMap = new HashMap<>( );
        // Iterate through the data
        for ( int eachValue = 0; eachValue < data.length; eachValue++ ) {
            // Convert each value to a String and use it as the key in the map
            String valueKey = String.valueOf( data[eachValue] );
            // Add the index of the current value to the corresponding key in the map
            uniqueValuesMap.computeIfAbsent( valueKey, k -> new ArrayList<>( ) ).add( (double)eachValue );
        }
        return uniqueValuesMap;
    }

    /**
     * Builds a fragment with both key and value quoted, e.g. "a":"1.5".
     */
    private String createString( String key, double value ) {
        return new StringBuilder( ).append( DOUBLE_QUOTES ).append( key ).append( DOUBLE_QUOTES ).append( COLON )
                .append( DOUBLE_QUOTES ).append( String.valueOf( value ) ).append( DOUBLE_QUOTES ).toString( );
    }

    /**
     * The array is not quoted, and Arrays.toString separates elements with ", ", e.g. "a":[1.0,
     * 2.0].
     */
    private String createString( String key, double[] value ) {
        return new StringBuilder( ).append( DOUBLE_QUOTES ).append( key ).append( DOUBLE_QUOTES ).append( COLON )
                .append( Arrays.toString( value ) )
                .toString( );
    }

    /**
     * Same form for int arrays, e.g. "a":[1, 2].
     */
    private String createString( String key, int[] value ) {
        return new StringBuilder( ).append( DOUBLE_QUOTES ).append( key ).append( DOUBLE_QUOTES ).append( COLON )
                .append( Arrays.toString( value ) )
                .toString( );
    }

}
