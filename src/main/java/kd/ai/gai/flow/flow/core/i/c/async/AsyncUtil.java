/*
 * Holds shared async command instances and the helpers that keep branch state on executions and
 * runtimes. The runtime property IS_ASYNC marks a branch runtime. The join execution keeps its
 * actors twice: as a transient "asyncActors" list and as an "async_threads" list of thread ids.
 * getActors rebuilds the actors from those ids through root memory when the transient list is
 * absent, and a thread counts as closed once setDone has stored "is_done".
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.flow.connector.server.TaskExecutor;
import kd.ai.gai.flow.data.SimpleQueue;
import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;

public class AsyncUtil {
    public static Command JUMP_TO_ASYNC_END_ON_MAIN = new JumpToAsyncEnd();
    public static Command JUMP_AFTER_ASYNC_BEGIN_ON_ASYNC = new JumpAfterAsyncBegin();
    public static Command DISABLE_ERROR_TRANSFER_ON_ASYNC = new DisableErrorTransferOnAsyncEnd();
    public static Command TERMINATE_ASYNC_THREAD = new TerminateAsyncThread();
    public static Command RESUME_ASYNC_THREAD = new ResumeAsyncThread();
    public static Command SUSPEND_ASYNC_THREAD = new SuspendAsyncThread();
    public static Command WAIT_FOR_ASYNC_THREAD_SUSPEND = new WaitForAsyncThreadSuspend();

    static boolean isAsync(Execution e) {
        return D.x(e.getRuntime().getProperty("IS_ASYNC"));
    }

    static void setAsync(RuntimeImpl runtime, NodeImpl ignoredAsyncEndNode) {
        runtime.setProperty("IS_ASYNC", true);
    }

    /**
     * The live actors go into a transient property and their thread ids into a normal property,
     * which is the fallback getActors uses when the transient list is missing.
     */
    static void setActors(ExecutionImpl asyncEnd, List<AsyncActor> actors) {
        asyncEnd.setTransientProperty("asyncActors",actors);
        List<String> list = new ArrayList<>(actors.size());
        for (AsyncActor actor : actors) {
            list.add(actor.getThread().getId());
        }
        asyncEnd.setProperty("async_threads", list);
    }

    static void submitAsyncActors(TaskExecutor executor, int maxThreads, List<AsyncActor> actors) {
        // With fewer actors than maxThreads, each actor goes straight to the executor; otherwise
        // all actors sit in one SimpleQueue that AsyncActorThread workers share. Example:
        // maxThreads 4 with 3 actors submits 3 tasks, while 3 actors with maxThreads 3 take the
        // queue path and start workers for indices 1 and 2.
        if (maxThreads > actors.size()) {
            for (AsyncActor actor : actors)
                executor.execute(actor);
        } else {
            SimpleQueue<AsyncActor> queue = new SimpleQueue<>(actors);
            for (int i = 1; i < maxThreads; i++) {
                executor.execute(new AsyncActorThread(queue));
            }
        }
    }

    /**
     * Returns null when neither form exists; otherwise it makes one AsyncActor per stored id from
     * root memory's async threads and caches the list so later calls reuse it.
     */
    static List<AsyncActor> getActors(ExecutionImpl asyncEnd) {
        List<AsyncActor> actors = (List<AsyncActor>) asyncEnd.getTransientProperty("asyncActors");
        if(actors != null) return actors;

        List<String> list = (List<String>) asyncEnd.getProperty("async_threads");
        if (list == null) return null;
        actors = new ArrayList<>(list.size());
        for (String threadId : list) {
            RuntimeImpl thread = asyncEnd.getRuntime().getRootMemory().getAsyncThread(threadId);
            actors.add(new AsyncActor(thread));
        }
        asyncEnd.setTransientProperty("asyncActors", actors);
        return  actors;
    }

    static void removeAsyncActor(ExecutionImpl asyncEnd, AsyncActor actor) {
        // Acts only when the id list exists; the cached transient actor list is left unchanged.
        List<String> list = (List<String>) asyncEnd.getProperty("async_threads");
        if (list != null) {
            list.remove(actor.getThread().getId());
            asyncEnd.getRuntime().getRootMemory().unregisterAsyncThread(actor.getThread());
        }
    }

    public static void setDone(RuntimeImpl thread){
        // AsyncEnd reads this flag as the "closed" state, which is separate from
        // AsyncActor.isDone.
        thread.setProperty("is_done", true);
    }

    public static boolean isDone(RuntimeImpl thread){
        return  D.x(thread.getProperty("is_done"));
    }
}
