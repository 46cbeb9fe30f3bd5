/*
 * Mutable, serializable pair of an arbitrary parameter object and a platform ErrorCode, with plain
 * getters and setters.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import java.io.Serializable;

import kd.bos.exception.ErrorCode;

public class ResumeErrorParams implements Serializable {

    private Object params;

    private ErrorCode errorCode;

    /**
     * Both arguments may be null; nothing is validated or copied here.
     */
    public ResumeErrorParams(Object params, ErrorCode errorCode) {
        this.params = params;
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }

    public Object getParams() {
        return params;
    }

    public void setParams(Object params) {
        this.params = params;
    }

    public void setErrorCode(ErrorCode errorCode) {
        this.errorCode = errorCode;
    }
}
