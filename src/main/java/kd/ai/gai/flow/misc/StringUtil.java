/*
 * Text helpers, mostly for error reporting. toString(Throwable) builds a report from
 * getCascadeMessage, the thread name, the server id and the stack trace. getMessage and
 * getCascadeMessage turn an exception and its cause chain into readable text. All three pass their
 * result through replaceZeroChar, so no NUL characters reach the caller. The other members
 * truncate, reverse, mask or convert strings and UUIDs, and many overloads only forward to
 * kd.ai.gai.flow.script.misc.StringUtil.
 */
package kd.ai.gai.flow.misc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.encoding.Murmur;
import kd.bos.dataentity.resource.ResManager;

public class StringUtil {

	public static String reverse(String s) {
		if (s == null || s.length() < 2) {
			return s;
		}

		StringBuilder sb = new StringBuilder(s.length());

		for (int i = s.length() - 1; i >= 0; i--) {
			sb.append(s.charAt(i));
		}

		return sb.toString();
	}

	/**
	 * A Throwable is rendered as the full toString(Throwable) report, not its own toString, so the
	 * stack trace is what gets truncated.
	 */
	public static String trim(Object o, int maxLength) {

		if (o == null) {
			return null;
		}

		if (o instanceof Throwable) {
			return trim(toString((Throwable) o), maxLength);
		} else {
			return trim(o.toString(), maxLength);
		}
	}

	public static String trim(String s, int maxLength) {

		if (s == null) {
			return s;
		}

		s = s.trim();

		if (s.length() <= maxLength) {
			return s;
		}

		// maxLength must be at least 3, or substring throws. Example: with maxLength 10, a
		// 15-character line with no newline keeps its first 7 characters and gets "…" appended. If
		// a newline falls inside those 7 characters, the text is cut at the last one and " …" is
		// appended instead, so the result can be much shorter.
		s = s.substring(0, maxLength - 3);

		int i = s.lastIndexOf('\n');

		if (i < 0) {
			return s + "…";
		} else {
			return s.substring(0, i).trim() + " …";
		}
	}

	public static String getMessage(Throwable e) {

		// This never returns null: when D.s yields null, the class name stands in for the message.
		String s = D.s(e.getMessage());

		if (s == null) {
			s = e.getClass().getName();
		} else if (e instanceof UnknownHostException) {
			s = String.format(ResManager.loadKDString("无法确定主机（%s）的IP地址。", "StringUtil_0", "ai-gai-flow", new Object[0]), s);
		}

		return replaceZeroChar(s);
	}

	public static byte[] utf8(String s) {
		return s.getBytes(D.UTF_8);
	}

	public static String utf8(byte[] bytes) {
		return new String(bytes, D.UTF_8);
	}

	/**
	 * These overloads add no logic of their own; the behaviour on null and empty input is whatever
	 * kd.ai.gai.flow.script.misc.StringUtil does.
	 */
	public static boolean isEmpty(String s) {
		return kd.ai.gai.flow.script.misc.StringUtil.isEmpty(s);
	}

	public static String trim(String s, String defaultValue) {
		return kd.ai.gai.flow.script.misc.StringUtil.trim(s, defaultValue);
	}

	public static String rtrim(String s, char c) {
		return kd.ai.gai.flow.script.misc.StringUtil.rtrim(s, c);
	}

	public static String join(Collection<?> c) {
		return kd.ai.gai.flow.script.misc.StringUtil.join(c);
	}

	public static String join(Collection<?> c, String seperator) {
		return kd.ai.gai.flow.script.misc.StringUtil.join(c, seperator);
	}

	public static String join(Object[] c) {
		return kd.ai.gai.flow.script.misc.StringUtil.join(c);
	}

	public static String join(Object[] c, String seperator) {
		return kd.ai.gai.flow.script.misc.StringUtil.join(c, seperator);
	}

	public static boolean equals(String s1, String s2) {
		return kd.ai.gai.flow.script.misc.StringUtil.equals(s1, s2);
	}

	public static boolean endsWith(CharSequence sb, char c) {
		return kd.ai.gai.flow.script.misc.StringUtil.endsWith(sb, c);
	}

	public static int count(String text, String str) {
		return kd.ai.gai.flow.script.misc.StringUtil.count(text, str);
	}

	public static String[] split(String s, char c) {
		return kd.ai.gai.flow.script.misc.StringUtil.split(s, c);
	}

	public static Map<String, Object> parse(String queryString) {
		return kd.ai.gai.flow.script.misc.StringUtil.parse(queryString);
	}

	public static String toLowerCase(String s) {
		return kd.ai.gai.flow.script.misc.StringUtil.toLowerCase(s);
	}

	public static String toUpperCase(String s) {
		return kd.ai.gai.flow.script.misc.StringUtil.toUpperCase(s);
	}

	/*
	 * 把异常信息保存为字符串。 如果Throwable实现了cause的链式查询机制， 则把cause链条中的全部异常信息都放入结果字符串中。
	 */
	public static String toString(Throwable e) {

		if (e == null) {
			return null;
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			PrintStream ps = new PrintStream(baos, true, "UTF-8");

			// The error code line is written before the stack trace, so it appears at the top of
			// the trace part of the report.
			if (e instanceof IscBizException) {
				String code = ((IscBizException) e).getCode();
				if (code != null) {
					ps.append("\r\n")
							.append(ResManager.loadKDString("错误码：", "StringUtil_1", "ai-gai-flow", new Object[0])).append(code)
							.append("\r\n");
				}
			}

			e.printStackTrace(ps);

			ps.flush();
			String s = baos.toString("utf-8");
			// The message is cut once from the trace because the cascade header already shows it;
			// a match at index 0 is left in place.
			String r = getMessage(e);

			if (r != null) {
				int i = s.indexOf(r);

				if (i > 0) {
					s = s.substring(0, i) + s.substring(i + r.length());
				}
			}

			// The report is laid out as the cascade messages, a blank line, the thread name with
			// the server id, and then the trace.
			String msg = getCascadeMessage(e) + "\r\n\r\n" + Thread.currentThread().getName() + "/serverId:"
					+ NetUtil.getServerId() + "\r\n" + s;

			return replaceZeroChar(msg);
		} catch (UnsupportedEncodingException err) {
			throw D.e(err);
		}
	}

	public static byte[] toBytes(UUID uuid) {

		if (uuid == null) {
			return null;
		}

		byte[] bytes = new byte[16];

		// The layout is big-endian. For most-significant bits 0x0102030405060708, bytes[0] through
		// bytes[7] become 01 through 08, and the least-significant half fills bytes[8] through
		// bytes[15] in the same way.
		long mst = uuid.getMostSignificantBits();

		for (int i = 7; i >= 0; i--) {
			bytes[i] = (byte) (mst & 0xffL);
			mst >>>= 8;
		}

		long lst = uuid.getLeastSignificantBits();

		for (int i = 15; i >= 8; i--) {
			bytes[i] = (byte) (lst & 0xffL);
			lst >>>= 8;
		}

		return bytes;
	}

	public static String getCascadeMessage(Throwable err) {

		StringBuilder s = new StringBuilder();
		HashSet<Object> visited = new HashSet<Object>();

		// The visited set ends the walk when a cause chain loops back to an exception it has
		// already seen.
		for (Throwable e = err; e != null && visited.add(e); e = e.getCause()) {

			// Reflection wrappers with no message of their own are skipped because they would add
			// only their class name; the walk still visits their cause.
			if (e.getMessage() != null || (!(e instanceof UndeclaredThrowableException)
					&& !(e instanceof InvocationTargetException))) {
				String message = getMessage(e);
				// A message already contained in the text so far is dropped, which avoids a repeat
				// when a wrapper copies its cause's message.
				if (s.indexOf(message) < 0) {
					if (s.length() > 0) {
						s.append("　\n").append(ResManager.loadKDString("// 原因: ", "StringUtil_2", "ai-gai-flow", new Object[0]));
					}
					s.append(message);
				}
			}
		}

		return replaceZeroChar(s.toString());
	}

	/*
	 * 把字符串中的'\0'字符一律替换成空格。
	 */
	public static String replaceZeroChar(String s) {

		if (s == null) {
			return s;
		}

		// When there is no NUL character, the same instance comes back and no copy is made.
		if (s.indexOf(0) < 0) {
			return s;
		}

		return s.replace('\0', ' ');
	}

	/*
	 * 返回整串的Murmur哈希值加上末尾suffixLen个字符，以遮盖原文。
	 */
	public static String hashMask(String s, int suffixLen) {
		// Strings shorter than suffixLen come back unmasked. Example: with suffixLen 4,
		// "token1234" becomes the Murmur.calc32 value, an underscore and "1234".
		if (s == null || s.length() < suffixLen) {
			return s;
		}

		return Murmur.calc32(s) + "_" + s.substring(s.length() - suffixLen);
	}

}
