/*
 * Checks the script synchronized block, which takes a named lock with a millisecond wait limit
 * around its body and returns the body's value. Its errors surface as IscBizException. A second
 * thread holds lock "k" through LockFactory to force a timed-out acquisition, and two latches
 * order the hold, the check and the release.
 */
package kd.ai.gai.flow.script.feature.control.advanced;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.LockFactory;
import kd.ai.gai.flow.script.Script;

class SynchronizedTest {

	static Object eval(String script) {
		return Script.compile(script).eval(new HashMap<>());
	}

	static String error(String script) {
		return assertThrows(IscBizException.class, () -> eval(script)).getMessage();
	}

	@Test
	void bodyRunsUnderNamedLock() throws Exception {
		assertEquals("done", eval("k = 'a'; synchronized (k, 1000) { x = 1; 'done' }"));
		assertTrue(error("synchronized ('a', 100) { synchronized ('b', 100) { 1 } }").contains("当前线程已持有锁（a）"));
		// After the nested-lock error above, 'b' can be taken, so neither lock stayed held.
		assertEquals(1, eval("synchronized ('b', 100) { 1 }"));
		assertTrue(error("synchronized ('', 100) { 1 }").contains("是空值"));
		assertTrue(error("synchronized ('a', 0) { 1 }").contains("不大于0"));

		CountDownLatch held = new CountDownLatch(1), release = new CountDownLatch(1);
		Thread t = new Thread(() -> {
			LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock("k");
			lock.tryLock(1000);
			held.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
				// ends the holder
			}
			lock.unLock();
			lock.close();
		});
		t.start();
		held.await();
		try {
			// The 50 ms wait fails because the other thread holds 'k'. Release and join run in
			// finally so the holder thread always ends.
			assertTrue(error("synchronized ('k', 50) { 1 }").contains("50毫秒）内未能获取锁（k）"));
		} finally {
			release.countDown();
			t.join();
		}
	}
}
