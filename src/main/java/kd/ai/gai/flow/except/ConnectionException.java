/*
 * Unchecked exception for connection failures. The cause-only constructor reads the cause's
 * message, so that cause must be non-null.
 */
package kd.ai.gai.flow.except;

/**
 * 连接异常。
 */
public class ConnectionException extends RuntimeException {

	private static final long serialVersionUID = 2752259504941057674L;

	public ConnectionException(String message) {
		super(message);
	}
	
	public ConnectionException(String msg, Throwable e) {
		super(msg, e);
	}
	
	public ConnectionException(Throwable e) {
		super(e.getMessage(), e);
	}
	
}
