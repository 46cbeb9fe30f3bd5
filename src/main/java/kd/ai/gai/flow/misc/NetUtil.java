/*
 * Network helpers: the local IP address, cached in a volatile field, and an HTTP GET whose body is
 * decoded with a given charset. Failures are mapped by exception type to specific CommonError
 * values. The connection is always disconnected in finally.
 */
package kd.ai.gai.flow.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.misc.https.TrustAllManager;
import kd.ai.gai.flow.misc.https.TrustAnyHostVerifier;

/**
 * 网络帮助类。
 */
public class NetUtil {

	private static volatile String serverId;

	/**
	 * 本机标识：本机的IP地址。
	 */
	public static String getServerId() {
		// The lookup runs only while the field is still null; after the first success, calls
		// return the cached value.
		if (serverId == null) {
			try {
				serverId = InetAddress.getLocalHost().getHostAddress();
			} catch (UnknownHostException e) {
				throw CommonError.LOCAL_HOST_LOOKUP_ERROR.wrap(e);
			}
		}
		return serverId;
	}

	/**
	 * 以GET方式读取URL的内容，按指定字符集解码。https使用TrustAllManager和TrustAnyHostVerifier。
	 */
	public static String httpRead(String url, String charset) {
		Charset cs;
		try {
			// An unknown charset name is reported before any connection is opened.
			cs = Charset.forName(charset);
		} catch (UnsupportedCharsetException e) {
			throw CommonError.INVALID_CHARSET.create(e, charset);
		}
		HttpURLConnection conn = open(url);
		try {
			int code = conn.getResponseCode();
			// Every status from 400 up is an error. The error stream's body is the message when
			// there is one, otherwise the response message; a 404 with no error body reports the
			// server's reason text.
			if (code >= 400) {
				InputStream err = conn.getErrorStream();
				String body = err == null ? conn.getResponseMessage() : new String(err.readAllBytes(), cs);
				throw CommonError.UNKNOWN_SERVER_ERROR.create(body, url, String.valueOf(code));
			}
			// For codes below 400 the whole input stream is read into memory before decoding.
			return new String(conn.getInputStream().readAllBytes(), cs);
		} catch (UnknownHostException e) {
			throw CommonError.UNKNOWN_HOST_ERROR.create(e, e.getMessage());
		} catch (ConnectException e) {
			throw CommonError.CONNECTION_REFUSED.create(e, url);
		} catch (SocketTimeoutException e) {
			throw CommonError.READ_TIMED_OUT.create(e, url);
		} catch (IOException e) {
			throw CommonError.REQUEST_SEND_ERROR.create(e, url, e.getMessage());
		} finally {
			conn.disconnect();
		}
	}

	private static HttpURLConnection open(String url) {
		URL u;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			throw CommonError.MALFORMED_URL.create(e, url);
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) u.openConnection();
			// Only https connections get the TLS context and hostname verifier; other connections
			// are returned as opened.
			if (conn instanceof HttpsURLConnection) {
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, new TrustManager[] { new TrustAllManager() }, null);
				((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
				((HttpsURLConnection) conn).setHostnameVerifier(TrustAnyHostVerifier.INSTANCE);
			}
			return conn;
		} catch (ClassCastException e) {
			throw CommonError.PROTOCOL_ERROR.create(e, u.getProtocol());
		} catch (Exception e) {
			throw CommonError.CONNECTION_OPEN_ERROR.create(e, url);
		}
	}

}
