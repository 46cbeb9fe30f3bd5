/*
 * Business exception that ResourceBundle entries create, passing a code such as
 * SQL_QUERY_FAILURE@DatabaseError to the three-argument constructor. That constructor is the only
 * one that stores code for getCode. Messages and data pass through StringUtil.trim with a limit of
 * 8000.
 */
package kd.ai.gai.flow.except;

import kd.ai.gai.exception.ErrorCode;
import kd.ai.gai.exception.KDException;
import kd.ai.gai.flow.misc.StringUtil;

public class IscBizException extends KDException {

	private static final long serialVersionUID = 1L;
	
	private String code;
	private String data;
	
	public IscBizException() {
        super(new ErrorCode("ISC_BIZ_EXCEPTION", ""));
    }
	
	public IscBizException(String message) {
		super(new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
	}
	
	public IscBizException(String code, String message, Throwable cause) {
		super(cause,  new ErrorCode(code, StringUtil.trim(message, 8000)));
		this.code = code;
	}

	public IscBizException(String message, Throwable cause) {
		super(cause, new ErrorCode("ISC_BIZ_EXCEPTION", StringUtil.trim(message, 8000)));
	}

	public IscBizException(Throwable cause) {
		super(cause, new ErrorCode("ISC_BIZ_EXCEPTION", ""));
	}
	
	public void setData(String data) {
		// Data can be set only while it is still null; any later call throws
		// UnsupportedOperationException.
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
