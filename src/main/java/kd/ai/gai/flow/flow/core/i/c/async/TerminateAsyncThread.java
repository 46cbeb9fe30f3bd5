/*
 * Node-termination step that terminates every async actor recorded for the execution, then lets
 * the termination sequence continue.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 终止异步分支（标签 34000002，节点终止时）：终止异步分支终点上的每个分支。
 */
public class TerminateAsyncThread extends Command {

    TerminateAsyncThread() {
        super(34000002);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        List<AsyncActor> actors = AsyncUtil.getActors(e);
        // A null list means there are no actors to stop. The method returns 1 in either case, so
        // the next command (34000003 to-end) always follows.
        if (actors != null) {
            for (AsyncActor actor : actors) {
                actor.terminate();
            }
        }
        return 1;
    }
}
