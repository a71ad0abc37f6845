package zml.lib.exception;

/**
 * Thrown when a model parameter is out of its allowed range.
 */
public class ParameterException extends ZMLException {

	private static final long serialVersionUID = 1L;

	public ParameterException(int errorCode, String message) {
		super(errorCode, message);
	}
}
