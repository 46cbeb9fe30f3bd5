/*
 * Restarts branches when the join execution resumes. It first clears the resume point of every
 * actor whose thread is suspended. If AsyncEnd left "isSuspend" true, it resets that flag and
 * resubmits the actors whose thread id matches the saved ResumePoint, giving them the parent's
 * host, cancellation token and "params". These actors run on the executor and thread limit of the
 * AsyncEnd found by seeking 19500000, and the execution is pushed at low priority so AsyncEnd
 * polls again.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;

public class ResumeAsyncThread extends Command {
    /**
     * These keys must match the ones AsyncEnd writes.
     */
    private static final String KEY_IS_SUSPEND = "isSuspend";
    private static final String KEY_OUTPUTS = "outputs";
    protected ResumeAsyncThread() {
        super(32000001);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        List<AsyncActor> actors = AsyncUtil.getActors(e);
        if (actors != null) {
            for (AsyncActor actor : actors) {
                // 随主流程挂起的分支重新就绪，由 AsyncEnd 再次运行
                if (actor.getThread().isSuspended()) actor.setResumePoint(null);
            }
        }

        if(actors!=null && isNeedResumeAsyncThread(e, actors)){
            resumeAsyncThread(e, actors);
        }
        return 1;
    }

    private void resumeAsyncThread(ExecutionImpl e, List<AsyncActor> actors) {

        e.setProperty(KEY_IS_SUSPEND, false);

        ResumePoint resumePoint = (ResumePoint)e.getProperty("ResumePoint");
        Object params = e.getProperty("params");

        // "isSuspend" is already false at this point, so a missing resume point resubmits nothing
        // but still ends the suspended state.
        if(resumePoint == null) return;

        List<AsyncActor> resumeActors = new ArrayList<>(1);
        for (AsyncActor actor : actors) {
            // An actor matches when contains on the resume point's runtime id accepts its thread
            // id.
            if(resumePoint.getRuntimeId().contains(actor.getThread().getId())){
                actor.setResumePoint(resumePoint);
                actor.setResumeParams(params);
                actor.getThread().setHost(e.getRuntime().getHost());
                actor.getThread().setCancellationToken(e.getRuntime().getCancellationToken());
                resumeActors.add(actor);
            }
        }

        if(!resumeActors.isEmpty()){
            int commandIndex = e.getDefine().seekCommand(19500000);
            AsyncEnd asyncEnd = (AsyncEnd)e.getDefine().getCommand(commandIndex);
            AsyncUtil.submitAsyncActors(asyncEnd.getExecutor(), asyncEnd.getMaxThreads(), resumeActors);
            e.getRuntime().pushLowPriority(e);
        }
    }
    private boolean isNeedResumeAsyncThread(ExecutionImpl e, List<AsyncActor> actors) {
        Object isSuspended = e.getProperty(KEY_IS_SUSPEND);
        // A missing "isSuspend" property counts as not suspended.
        return  actors != null &&  !actors.isEmpty()  && isSuspended!= null && (Boolean)isSuspended;
    }
}
