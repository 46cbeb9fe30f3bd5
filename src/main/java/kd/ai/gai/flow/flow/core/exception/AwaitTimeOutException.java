/*
 * Message-only subclass of IscBizException, with serialVersionUID fixed at 1 for serialization.
 */
package kd.ai.gai.flow.flow.core.exception;

import kd.ai.gai.flow.except.IscBizException;

/**
 * 等待外部完成信号超时。
 */
public class AwaitTimeOutException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public AwaitTimeOutException(String message) {
        super(message);
    }
}
