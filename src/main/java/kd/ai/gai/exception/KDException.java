/*
 * Unchecked exception that carries an ErrorCode and stores no message of its own: getMessage reads
 * the code's message on every call, so a null code makes getMessage throw NullPointerException.
 */
package kd.ai.gai.exception;

/**
 * 带错误码的运行时异常，异常消息就是错误码的消息。
 */
public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public KDException(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public KDException(Throwable cause, ErrorCode errorCode) {
		super(cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}

	@Override
	public String getMessage() {
		return errorCode.getMessage();
	}

}
