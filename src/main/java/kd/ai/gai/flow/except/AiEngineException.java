/*
 * Adds an error code, a message passed through StringUtil.trim with a limit of 8000, and a
 * one-time data string on top of KDException. Only the three-argument constructor stores code for
 * getCode. The others put AI_ENGINE_EXCEPTION into the ErrorCode but leave getCode returning null.
 */
package kd.ai.gai.flow.except;

import kd.ai.gai.exception.ErrorCode;
import kd.ai.gai.exception.KDException;
import kd.ai.gai.flow.misc.StringUtil;

public class AiEngineException extends KDException {

	private static final long serialVersionUID = 1L;
	
	private String code;
	private String data;
    
	public AiEngineException() {
        super(new ErrorCode("AI_ENGINE_EXCEPTION", ""));
    }
	
	public AiEngineException(String message) {
		super(new ErrorCode("AI_ENGINE_EXCEPTION", StringUtil.trim(message, 8000)));
	}
	
	public AiEngineException(String code, String message, Throwable cause) {
		super(cause,  new ErrorCode(code, StringUtil.trim(message, 8000)));
		this.code = code;
	}

	public AiEngineException(String message, Throwable cause) {
		super(cause, new ErrorCode("AI_ENGINE_EXCEPTION", StringUtil.trim(message, 8000)));
	}

	public AiEngineException(Throwable cause) {
		super(cause, new ErrorCode("AI_ENGINE_EXCEPTION", ""));
	}
	
	public void setData(String data) {
		// Write-once: calling again after data has been set throws UnsupportedOperationException.
		if (this.data == null) {
			this.data = StringUtil.trim(data, 8000);
		} else {
			throw new UnsupportedOperationException("DATA IS NOT NULL.");
		}
	}
	
	public String getData() {
		return data;
	}
	
	public String getCode() {
		return code;
	}
}
