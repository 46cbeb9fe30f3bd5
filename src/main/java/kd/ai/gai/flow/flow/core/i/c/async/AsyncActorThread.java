/*
 * Worker loop that drains a queue of async actors, letting a fixed number of threads run more
 * branches than there are threads.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import kd.ai.gai.flow.data.SimpleQueue;

/**
 * 分支数多于线程数时，多个工作线程共同从队列中取出分支依次运行，直到队列取空。
 */
class AsyncActorThread implements Runnable {

    private final SimpleQueue<AsyncActor> queue;

    AsyncActorThread(SimpleQueue<AsyncActor> queue) {
        this.queue = queue;
    }

    @Override
    public void run() {
        AsyncActor actor;
        // The loop exits at the first null from poll, so the thread ends once the queue is empty
        // and does not wait for actors added later.
        while ((actor = queue.poll()) != null) {
            actor.run();
        }
    }
}
