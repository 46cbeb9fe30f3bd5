/*
 * Calls CheckNetWorkUtil.check for CURL, TELNET and PING against loopback only. A local HttpServer
 * gives a reachable URL and port, and closedPort gives a port with no listener. The tests compare
 * success flags and messages for reachable and refused targets, and show that empty URLs, hosts or
 * zero ports are refused before any connection. bean fills the four CheckBean fields each check
 * reads.
 */
package kd.ai.gai.flow.network;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.flow.except.IscBizException;

class CheckNetWorkUtilTest {

	static CheckBean bean(CheckBean.Type type, String url, String host, int port) {
		CheckBean b = new CheckBean();
		b.setType(type);
		b.setUrl(url);
		b.setIpOrHostName(host);
		b.setPort(port);
		return b;
	}

	static int closedPort() throws Exception {
		// Port 0 picks a free port; closing the socket leaves it with no listener, so connecting
		// to it is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			return s.getLocalPort();
		}
	}

	@Test
	void curlAndTelnet() throws Exception {
		// Port 0 lets the system pick a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", x -> {
			byte[] body = "你好".getBytes(StandardCharsets.UTF_8);
			// The length sent is the UTF-8 byte count of the body, not its character count.
			x.sendResponseHeaders(200, body.length);
			x.getResponseBody().write(body);
			x.close();
		});
		server.start();
		try {
			int port = server.getAddress().getPort();
			CheckResult ok = CheckNetWorkUtil.check(bean(CheckBean.Type.CURL, "http://127.0.0.1:" + port + "/", null, 0));
			assertTrue(ok.isSuccess());
			// CURL returns the response body, decoded, as its message.
			assertEquals("你好", ok.getMessage());
			// TELNET succeeds once a TCP connection is made.
			assertTrue(CheckNetWorkUtil.check(bean(CheckBean.Type.TELNET, null, "127.0.0.1", port)).isSuccess());
		} finally {
			// stop(0) shuts the server down without waiting for exchanges to finish.
			server.stop(0);
		}
		int closed = closedPort();
		CheckResult failed = CheckNetWorkUtil.check(bean(CheckBean.Type.CURL, "http://127.0.0.1:" + closed + "/", null, 0));
		assertFalse(failed.isSuccess());
		assertEquals("网络连接被拒绝，URL是：http://127.0.0.1:" + closed + "/", failed.getMessage());
		// localhost resolves to the same loopback port, so the socket error text is passed on.
		CheckResult refused = CheckNetWorkUtil.check(bean(CheckBean.Type.TELNET, null, "localhost", closed));
		assertFalse(refused.isSuccess());
		assertTrue(refused.getMessage().contains("Connection refused"), refused.getMessage());

		assertEquals("url不能为空", assertThrows(IscBizException.class, () -> CheckNetWorkUtil.check(bean(CheckBean.Type.CURL, "", null, 0))).getMessage());
		// Port 0 is refused before connecting.
		assertEquals("网络端口不合法", assertThrows(IscBizException.class, () -> CheckNetWorkUtil.check(bean(CheckBean.Type.TELNET, null, "localhost", 0))).getMessage());
		assertEquals("ip或域名为空", assertThrows(IscBizException.class, () -> CheckNetWorkUtil.check(bean(CheckBean.Type.TELNET, null, null, 80))).getMessage());
	}

	@Test
	void ping() {
		CheckResult r = CheckNetWorkUtil.check(bean(CheckBean.Type.PING, null, "localhost", 0));
		assertTrue(r.isSuccess());
		assertTrue(r.getMessage().startsWith("127.0.0.1 的 Ping 统计信息:\r\n第 1 次 PING 127.0.0.1 成功，耗时："), r.getMessage());
		assertEquals(6, r.getMessage().split("\r\n").length);
		assertEquals("ip或域名为空", assertThrows(IscBizException.class, () -> CheckNetWorkUtil.check(bean(CheckBean.Type.PING, null, "", 0))).getMessage());
	}
}
