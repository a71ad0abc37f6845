package zml.lib.exception;

/**
 * Base of the library's checked exceptions: a numeric error code with its message.
 */
public class ZMLException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	public ZMLException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
