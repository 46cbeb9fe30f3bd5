/*
 * Named reentrant locks with reference counting. getLock creates or reuses the lock for a key and
 * counts one user; close uncounts one and removes the entry at zero, after which the same key
 * yields a new lock. Each getLock needs exactly one close, separate from tryLock and unLock.
 */
package kd.ai.gai.flow.misc;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

import kd.ai.gai.flow.err.CommonError;

/**
 * 按名称取得的进程内锁。同名的锁是同一把锁；一把锁的所有使用者都close后，它才从工厂中移除。
 */
public class LockFactory {

	private static final LockFactory DEFAULT = new LockFactory();

	public static final Supplier<LockFactory> INSTANCE = () -> DEFAULT;

	private final Map<String, Lock> locks = new HashMap<>();

	public Lock getLock(String key) {
		synchronized (locks) {
			Lock lock = locks.computeIfAbsent(key, Lock::new);
			// Lookup and increment share the map's monitor, so a concurrent close cannot remove
			// the entry between them.
			lock.users++;
			return lock;
		}
	}

	public final class Lock {

		private final String key;
		private final ReentrantLock lock = new ReentrantLock();
		private int users;

		private Lock(String key) {
			this.key = key;
		}

		/**
		 * 在给定的毫秒数内等待取得锁，取得时返回true。
		 */
		public boolean tryLock(long timeout) {
			try {
				return lock.tryLock(timeout, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// The InterruptedException from a timed wait is rethrown wrapped in a CommonError.
				throw CommonError.THREAD_INTERRUPTED.wrap(e);
			}
		}

		public void unLock() {
			lock.unlock();
		}

		public void close() {
			synchronized (locks) {
				// Removal happens only when the last user closes, e.g. two getLock calls need two
				// close calls.
				if (--users == 0) locks.remove(key);
			}
		}
	}

}
