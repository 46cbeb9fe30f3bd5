/*
 * Message-only subclass of IscBizException, with serialVersionUID fixed at 1 for serialization.
 */
package kd.ai.gai.flow.flow.core.exception;

import kd.ai.gai.flow.except.IscBizException;

/**
 * 节点没有可以进行的转移。
 */
public class NoNextTransitException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public NoNextTransitException(String message) {
        super(message);
    }
}
