/*
 * Suspends the branches together with the join execution: if the parent runtime holds an error,
 * each actor's thread has that error pushed and is suspended; otherwise only actors not yet done
 * are suspended.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

public class SuspendAsyncThread extends Command {

    protected SuspendAsyncThread(){
        super(27000003);
    }
    @Override
    public int invoke(ExecutionImpl e) {
        List<AsyncActor> actors = AsyncUtil.getActors(e);
        if(actors != null) {
            for (AsyncActor actor : actors) {
                Throwable error = e.getRuntime().getError();
                if(error != null){
                    actor.getThread().pushError(error);
                    actor.suspend();
                }else if(!actor.isDone()){
                    actor.suspend();
                }

            }
        }
        return 1;
    }
}
