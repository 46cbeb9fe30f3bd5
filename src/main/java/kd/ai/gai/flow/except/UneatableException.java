/*
 * Narrows HandledException to failures that must not be swallowed. Each constructor forwards
 * unchanged, so the cause-only form reuses the cause's message.
 */
package kd.ai.gai.flow.except;

/**
 * 无法消化的异常，要关注根因。
 *
 */
public class UneatableException extends HandledException {

	private static final long serialVersionUID = 1L;
	
	public UneatableException(String message) {
		super(message);
	}

	public UneatableException(String message, Throwable cause) {
		super(message, cause);
	}

	public UneatableException(Throwable cause) {
		super(cause);
	}

}
