/*
 * Lets an async branch skip past the async begin: if the runtime is async and the current node id
 * is listed in the root execution's STARTUP_CHILDREN_X property, it returns 4000000, and otherwise
 * 1.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 在异步线程中执行到异步起始节点时，跳转到异步开始之后的命令。
 */
class JumpAfterAsyncBegin extends Command {
    public static Command CMD = new JumpAfterAsyncBegin();

    JumpAfterAsyncBegin() {
        super(99);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        if(AsyncUtil.isAsync(e) && isAsyncBeginNode(e)) return 4000000;

        return 1;
    }

    private boolean isAsyncBeginNode(ExecutionImpl e){
        String currentNodeId = e.getDefine().getId();
        List<String> startupchildrenList = (List<String>) e.getRuntime().getRootExecution().getProperty("STARTUP_CHILDREN_X");
        // A missing list means that no node qualifies.
        return startupchildrenList != null && startupchildrenList.contains(currentNodeId);
    }
}
