/*
 * Builds new matrices from a source by picking columns or rows, or by transposing it, and replaces
 * one row after checking its index and length. Rows may differ in length everywhere except in
 * transpose, which sizes the result from row 0.
 */
package zml.lib.utils.common;

import java.util.List;

import zml.lib.exception.InputDataException;

/**
 * Row and column operations on double matrices. Sub-matrices share the selected rows with the
 * source; copy is deep.
 */
public class MatrixUtils {

	public static double[] getColumn(double[][] matrix, int column) {
		double[] values = new double[matrix.length];
		for (int row = 0; row < matrix.length; row++)
			values[row] = matrix[row][column];
		return values;
	}

	/**
	 * Keeps each row's unlisted columns in their order, so removing [1] from {1, 2, 3} gives {1,
	 * 3}; the listed indices must be distinct and exist in every row, because the new row length
	 * subtracts the list size.
	 */
	public static double[][] removeColumns(List<Integer> columns, double[][] matrix) {
		double[][] result = new double[matrix.length][];
		for (int row = 0; row < matrix.length; row++) {
			result[row] = new double[matrix[row].length - columns.size()];
			int kept = 0;
			for (int column = 0; column < matrix[row].length; column++)
				if (!columns.contains(column))
					result[row][kept++] = matrix[row][column];
		}
		return result;
	}

	public static double[][] removeColumn(double[][] matrix, int column) {
		return removeColumns(List.of(column), matrix);
	}

	public static double[][] getSubmatrix(double[][] matrix, List<Integer> rows) {
		double[][] result = new double[rows.size()][];
		for (int index = 0; index < result.length; index++)
			result[index] = matrix[rows.get(index)];
		return result;
	}

	public static double[][] getSubMatrix(double[][] matrix, int[] rows) {
		double[][] result = new double[rows.length][];
		for (int index = 0; index < rows.length; index++)
			result[index] = matrix[rows[index]];
		return result;
	}

	/**
	 * Sizes the result from row 0, so every row must be that long, and an empty matrix throws.
	 */
	public static double[][] transpose(double[][] matrix) {
		double[][] result = new double[matrix[0].length][matrix.length];
		for (int row = 0; row < matrix.length; row++)
			for (int column = 0; column < matrix[row].length; column++)
				result[column][row] = matrix[row][column];
		return result;
	}

	public static double[][] copy(double[][] matrix) {
		double[][] result = new double[matrix.length][];
		for (int row = 0; row < matrix.length; row++)
			result[row] = matrix[row].clone();
		return result;
	}

	/**
	 * Stores the given array itself at the index, so later writes to that array show in the
	 * matrix.
	 */
	public static void setRow(double[][] matrix, double[] row, int index) throws InputDataException {
		if (index < 0 || index >= matrix.length || row.length != matrix[index].length)
			throw new InputDataException(InputDataException.InputDataExceptions.INPUT_DATA_INVALID,
					"Row does not fit the matrix at index " + index);
		matrix[index] = row;
	}
}
