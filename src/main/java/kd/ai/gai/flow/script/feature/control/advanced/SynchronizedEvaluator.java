/*
 * Runs a script body while holding a named lock, so that bodies whose lock expressions evaluate to
 * the same key exclude each other. Evaluation first refuses nesting through the thread-local held
 * key. It then evaluates the key and timeout expressions, gets a lock from LockFactory, waits up
 * to the timeout, and evaluates the body with the key recorded in the thread-local. Clearing the
 * thread-local, unlocking and closing the lock each happen in finally blocks, so they also run
 * when the body throws.
 */
package kd.ai.gai.flow.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.LockFactory;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.bos.dataentity.resource.ResManager;

/**
 * 将一段代码视为原子单元执行。保证相同锁标识的代码段互斥。
 */
final class SynchronizedEvaluator extends DebuggableContainer implements Evaluator {
    /**
     * Both fields hold unevaluated script expressions, which are evaluated again on each eval call
     * against that call's context.
     */
    private final Object lock;
    private final Object timeout;


    SynchronizedEvaluator(Object lock, Object timeout, Object body, int line) {
        super(body, line);
        this.lock = lock;
        this.timeout = timeout;
    }

    // ---------- 执行 ----------
    @Override
    public Object eval(ScriptContext ctx) {
        Object body = super.getBody(ctx);
        checkThreadLock();
        String lockKey = getLockString(lock, ctx);
        int waitTime = getTimeout(timeout, ctx);
        return run(body, ctx, lockKey, waitTime);
    }

    private void checkThreadLock() {
        String key = Synchronized.held_lock.get();
        // Any non-null key means an enclosing synchronized body on this thread still holds a lock,
        // so even the same key is refused rather than re-entered.
        if (key != null) {
            // 当前线程已持有锁，不能再等
            throw new IscBizException(String.format(ResManager.loadKDString("当前线程已持有锁（%s），不允许再次申请锁以防死锁！", "SynchronizedEvaluator_0", "ai-gai-flow", new Object[0]), key));
        }
    }

    private String getLockString(Object lock, ScriptContext ctx) {
        String result = D.s(Util.eval(ctx, lock));
        if (result == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("锁标识（%s）是空值！", "SynchronizedEvaluator_1", "ai-gai-flow", new Object[0]), lock));
        }
        return result;
    }

    private int getTimeout(Object timeout, ScriptContext ctx) {
        int result = D.i(Util.eval(ctx, timeout));
        // Zero and negative values are rejected, so the smallest accepted timeout is 1.
        if (result <= 0) {
            throw new IscBizException(String.format(ResManager.loadKDString("超时设置（%s）不大于0！", "SynchronizedEvaluator_2", "ai-gai-flow", new Object[0]), timeout));
        }
        return result;
    }

    private Object run(Object body, ScriptContext ctx, String key, int timeout) {
        final LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock(key);
        try {
            return tryRunWithLock(ctx, key, timeout, lock, body);
        } finally {
            lock.close();
        }
    }

    private Object tryRunWithLock(ScriptContext ctx, String key, int timeout, LockFactory.Lock lock, Object body) {
        // A false result means the lock was not acquired within the wait; the body is then never
        // evaluated, and the error carries the wait value and the key.
        if (lock.tryLock(timeout)) {
            try {
                return runWithLock(ctx, lock, key, body);
            } finally {
                lock.unLock();
            }
        } else {
            throw CommonError.LOCK_TIMEOUT.create(String.valueOf(timeout), key);
        }
    }

    private Object runWithLock(ScriptContext ctx, LockFactory.Lock lock, String key, Object body) {
        try {
            Synchronized.held_lock.set(key);
            return Util.eval(ctx, body);
        } finally {
            Synchronized.held_lock.remove();
        }
    }

    // ---------- 调试 ----------
    @Override
    public String toString() {
        return "synchronized(" + lock + ")" + super.directGetBody();
    }
}
