/*
 * Polls until every actor reports done: on the first unfinished actor it sleeps, re-pushes the
 * execution at low priority and returns 0, and with no actors or all actors done it returns 1.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.List;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

public class WaitForAsyncThreadSuspend extends Command {

    protected WaitForAsyncThreadSuspend(){
        super(27000004);
    }
    @Override
    public int invoke(ExecutionImpl e) {
        List<AsyncActor> actors = AsyncUtil.getActors(e);
        if(actors != null && !actors.isEmpty() ){
            for (AsyncActor actor : actors) {
                if(!actor.isDone() ){
                    D.sleep(10);
                    e.getRuntime().pushLowPriority(e);
                    return 0;
                }
            }
        }
        return 1;
    }
}
