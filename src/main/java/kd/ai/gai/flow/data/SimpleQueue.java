/*
 * Copies a collection once, then lets threads take its items one at a time under a lock; a null
 * item looks the same as the end.
 */
package kd.ai.gai.flow.data;

import java.util.Collection;
import java.util.LinkedList;

/**
 * 多个线程共同取用的简单队列，取完返回null。
 */
public class SimpleQueue<T> {

    private final LinkedList<T> items;

    public SimpleQueue(Collection<T> items) {
        this.items = new LinkedList<>(items);
    }

    public synchronized T poll() {
        return items.poll();
    }
}
