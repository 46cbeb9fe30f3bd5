/*
 * Thrown with a message only, inheriting the ISC_BIZ_EXCEPTION code through its superclasses.
 */
package kd.ai.gai.flow.except;

/**
 * 用户取消任务。
 *
 */
public class TaskCancelException extends UneatableException {

	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}

}
