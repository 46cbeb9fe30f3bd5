/*
 * Built on IscBizException, so these carry the ISC_BIZ_EXCEPTION error code and getCode returns
 * null. The cause-only form reuses the cause's message.
 */
package kd.ai.gai.flow.except;

/**
 * 程序员预见到，并为此做了相关处理的异常。
 *
 */
public class HandledException extends IscBizException {

	private static final long serialVersionUID = 7806283605836198260L;

	public HandledException(String message) {
		super(message);
	}
	
	public HandledException(String message, Throwable e) {
		super(message, e);
	}
	
	public HandledException(Throwable e) {
		super(e.getMessage(), e);
	}
	
}
