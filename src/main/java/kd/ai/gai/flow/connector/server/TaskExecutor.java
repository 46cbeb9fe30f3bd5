/*
 * Runs flow tasks on one shared, unbounded pool of daemon threads, reached through INSTANCE.
 */
package kd.ai.gai.flow.connector.server;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.gai.flow.script.misc.Const;

/**
 * 异步分支使用的线程池。线程是守护线程，程序的 main 返回后 JVM 可以退出；空闲 1 秒的线程即结束，
 * 所以 {@code mvn exec:java} 在 main 返回后不必等待它们。
 * <p>
 * {@link #INSTANCE} 与其他可替换的单例（如 {@code MemoryControl.REF}）一样是 {@link Const}。
 */
public class TaskExecutor {

    public static final Const<TaskExecutor> INSTANCE = new Const<TaskExecutor>(new TaskExecutor());

    private final AtomicInteger count = new AtomicInteger();

    /**
     * Core size zero with a SynchronousQueue means no task ever waits in a queue: each task goes
     * to an idle thread or starts a new one, up to Integer.MAX_VALUE threads.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
        // Threads are named flow-task-1, flow-task-2 and so on, from a counter shared by every
        // thread of this pool.
        Thread t = new Thread(r, "flow-task-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
    });

    public void execute(Runnable task) {
        pool.execute(task);
    }
}
