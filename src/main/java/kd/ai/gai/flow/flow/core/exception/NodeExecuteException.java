/*
 * Node failure exception whose localized message names the node and repeats the cause's message;
 * wrap keeps a failure from being wrapped more than once.
 */
package kd.ai.gai.flow.flow.core.exception;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.Node;
import kd.bos.dataentity.resource.ResManager;

/**
 * 节点执行失败，原因是节点执行时记录的异常。
 */
public class NodeExecuteException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public NodeExecuteException(Node node, Throwable cause) {
        // The message is built from the localized template, with the node's toString as %1$s and
        // cause.getMessage() as %2$s. The cause is kept as the exception's cause.
        super(String.format(ResManager.loadKDString("节点“%1$s”执行失败：%2$s", "NodeExecuteException_0", "ai-gai-flow", new Object[0]), node, cause.getMessage()), cause);
    }

    /**
     * 已经是本类型的异常不再包装。
     */
    public static Throwable wrap(Node node, Throwable cause) {
        // Returning an existing NodeExecuteException unchanged means that wrapping again at each
        // level keeps the first node's message and the original cause.
        return cause instanceof NodeExecuteException ? cause : new NodeExecuteException(node, cause);
    }
}
