/*
 * Wraps one child runtime so that resume, suspend and terminate requests run against it one step
 * at a time. An atomic state moves from READY to RUNNING to DONE around each step, and a step
 * starts only from READY. A resume arriving while a step runs is dropped, while suspend and
 * terminate are sent straight to the runtime instead. A resume point and params set from outside
 * are consumed by the next resume. The last error is kept for whoever checks the actor after it
 * finishes.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.flow.flow.core.i.runtime.ResumePoint;
import kd.ai.gai.flow.flow.core.i.runtime.RuntimeImpl;

final class AsyncActor implements Runnable {
    /**
     * 运行中状态
     */
    private static final int RUNNING = 1;
    /**
     * 已经运行完状态
     */
    private static final int DONE = 2;

    /**
     * 尚未运行，或者已经被取消运行的状态
     */
    private static final int READY = 0;
    /**
     * 协程信息
     */
    private final RuntimeImpl thread;
    /**
     * 协程状态，初始为0
     */
    private final AtomicInteger state = new AtomicInteger(READY);
    /**
     * 执行时的异常
     */
    private volatile Throwable error;
    /**
     * 恢复点
     */
    private ResumePoint resumePoint;
    /**
     * 恢复点数据
     */
    private Object resumeParams;

    AsyncActor(RuntimeImpl thread) {
        this.thread = thread;
    }

    Throwable getError() {
        return error;
    }

    RuntimeImpl getThread() {
        return thread;
    }

    boolean isDone() {
        return this.state.get() == DONE;
    }

    @Override
    public void run() {
        resume();
    }

    /**
     * 关闭
     */
    public void terminate() {
        // Nothing to do once the actor is finished and its runtime is closed or failed.
        if (isDone() && (this.thread.isClosed() || this.error != null)) {
            return;
        }
        // compareAndSet(READY, READY) only tests for READY; either way the state is READY before
        // execute tries to claim it.
        if (state.compareAndSet(DONE, READY) || state.compareAndSet(READY, READY)) {
            execute(this.thread::terminate);
        } else if (state.compareAndSet(RUNNING, RUNNING)) {
            // QUERY AND REQUIRE TERMINATION, BUT THE JOB WILL CONTINUE
            this.thread.terminate();
        }
    }

    /**
     * 恢复到恢复点执行
     */
    public void resume() {
        if (this.resumePoint == null) {
            execute(this.thread::resume);
        } else {
            execute(() -> {
                // RESUME THREAD TO CONTINUE FROM A FORMER RETURNED COMMAND
                this.thread.resume(this.resumePoint, this.resumeParams);
                // Cleared after use so a later resume does not replay the same point and data.
                this.resumePoint = null;
                this.resumeParams = null;
            });
        }
    }

    /**
     * 挂起
     */
    public void suspend() {
        if (isDone() && (this.thread.isClosed() || this.error != null)) {
            return;
        }
        if (state.compareAndSet(DONE, READY) || state.compareAndSet(READY, READY)) {
            execute(this.thread::suspend);
        } else if (state.compareAndSet(RUNNING, RUNNING)) {
            // QUERY AND REQUIRE SUSPENSION, BUT THE JOB WILL CONTINUE
            this.thread.suspend();
        }
    }

    /**
     * 有状态的执行
     *
     * @param step 要执行的步骤
     */
    private void execute(Step step) {
        // Losing this race means another step is running or the actor is DONE, and the request is
        // dropped.
        if (!state.compareAndSet(READY, RUNNING)) {
            return;
        }
        try {
            this.error = null;
            if (!this.thread.isClosed()) {
                step.perform();
            }
            // Only a closed or failed runtime is marked done through AsyncUtil and has its error
            // copied; otherwise the actor just becomes DONE with no error recorded here.
            if (this.thread.isClosed() || this.thread.getError() != null) {
                AsyncUtil.setDone(this.thread);
                this.error = this.thread.getError();
            }

        } catch (Throwable error) {
            this.error = error;

        } finally {
            // MARK ACTOR AS DONE
            state.set(DONE);
        }
    }

    public ResumePoint getResumePoint() {
        return this.resumePoint;
    }

    public void setResumePoint(ResumePoint resumePoint) {
        // Reopening a DONE actor lets the next resume pass the READY check in execute.
        state.compareAndSet(DONE, READY);
        this.resumePoint = resumePoint;
    }

    public Object getResumeParams() {
        return this.resumeParams;
    }

    public void setResumeParams(Object resumeParams) {
        this.resumeParams = resumeParams;
    }

    interface Step {

        void perform();
    }

}
