/*
 * Raised after async branches fail, either for a whole run or for one node, with a localized
 * message.
 */
package kd.ai.gai.flow.flow.core;

import kd.ai.gai.flow.except.IscBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * 异步分支执行失败。各分支的异常作为 suppressed 附加在本异常上。
 */
public class AsyncThreadsFailedException extends IscBizException {

    private static final long serialVersionUID = 1L;

    public AsyncThreadsFailedException() {
        super(ResManager.loadKDString("异步分支执行失败。", "AsyncThreadsFailedException_0", "ai-gai-flow", new Object[0]));
    }

    public AsyncThreadsFailedException(Node node) {
        // The node is formatted with %s, so the message shows the node's toString.
        super(String.format(ResManager.loadKDString("节点“%s”的异步分支执行失败。", "AsyncThreadsFailedException_1", "ai-gai-flow", new Object[0]), node));
    }
}
