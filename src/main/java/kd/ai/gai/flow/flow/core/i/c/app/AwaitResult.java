/*
 * Immutable value holder that an await step returns: a success flag, the signal's parameters as an
 * untyped object, and an ErrorCode. It has no behaviour beyond its getters.
 */
package kd.ai.gai.flow.flow.core.i.c.app;

import kd.bos.exception.ErrorCode;

/**
 * {@code Await.wait} 的结果：是否收到完成信号、信号带来的参数、错误码（为空或 "0" 表示成功）。
 */
public class AwaitResult {

    private final boolean success;
    private final Object params;
    /**
     * May be null; the class comment treats a null code and a code of "0" alike as success.
     */
    private final ErrorCode errorCode;

    public AwaitResult(boolean success, Object params, ErrorCode errorCode) {
        this.success = success;
        this.params = params;
        this.errorCode = errorCode;
    }

    public boolean isSuccess() {
        return success;
    }

    public Object getParams() {
        return params;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
