/*
 * Static helpers that coerce loosely typed values into double, long, int, String, boolean,
 * Timestamp and BigDecimal. Null and blank input yields a neutral result such as 0, null, false or
 * BigDecimal.ZERO. The class also offers exception wrapping, sleeping, date formatting,
 * date-pattern detection and classification of fatal errors.
 */
package kd.ai.gai.flow.dt;

import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.ai.gai.flow.dt.i.Hex;
import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.misc.StringUtil;
import kd.bos.dataentity.resource.ResManager;

public class D {

	public final static Charset UTF_8 = Charset.forName("UTF-8");

	/**
	 * Only numbers and character sequences convert. A Boolean or Date throws
	 * IllegalArgumentException here, unlike in l and i.
	 */
	public static double d(Object value) {
		if (value == null) return 0;
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		}
		if (value instanceof CharSequence) {
			if (((CharSequence) value).length() == 0) return 0;
			return Double.parseDouble(value.toString());
		}
		throw new IllegalArgumentException(String.valueOf(value));
	}

	public static long l(Object value) {
		if (value == null) return 0;
		if (value instanceof Long) return (long) value;
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value instanceof Boolean) {
			return (boolean) value ? 1 : 0;
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		// Any other value, including a string, is trimmed and parsed, so " 42 " gives 42.
		return parseLong(value.toString().trim());
	}

	private static long parseLong(String s) {
		if (s.length() == 0) return 0;
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException ex) {
			// The fallback truncates decimal text toward zero: "3.9" gives 3 and "1e3" gives 1000.
			return (long) Double.parseDouble(s);
		}
	}

	public static int i(Object value) {
		if (value == null) return 0;
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		if (value instanceof Boolean) {
			return (boolean) value ? 1 : 0;
		}
		// Text must be an integer or true/false. "3.9" throws NumberFormatException here, whereas
		// l would return 3.
		return parseInt(value.toString().trim());
	}

	private static int parseInt(String s) {
		if (s.length() == 0) return 0;
		if ("true".equalsIgnoreCase(s)) return 1;
		if ("false".equalsIgnoreCase(s)) return 0;
		return Integer.parseInt(s);
	}

	public static String s(Object o) {
		if (o == null) return null;
		if (o instanceof BigDecimal) {
			// toPlainString avoids exponent form, so 1E+3 yields "1000".
			return ((BigDecimal) o).toPlainString();
		}
		String s = o.toString();
		if (s == null) {
			return null;
		}
		// After trimming, a blank result becomes null, so s never returns an empty string.
		s = s.trim();
		if (s.length() == 0) {
			return null;
		}

		return s;
	}

	public static String s(Object o, String defaultString) {
		String t = s(o);
		if (t != null) {
			return t;
		}
		return defaultString;
	}

	public static boolean x(Object o) {
		if (o == null) return false;
		if (o instanceof Boolean) return (boolean) o;
		if (o instanceof byte[]) {
			return bytesToBoolean((byte[]) o);
		}
		if (o instanceof Number) {
			// The number is truncated before the test, so 0.5 becomes 0 and gives false.
			return ((Number) o).intValue() != 0;
		}
		// Words are compared after trimming. False words are checked before true words, and any
		// other text, such as "maybe", throws IscBizException.
		String s = o.toString().trim();
		if (s.length() == 0) {
			return false;
		}
		//falseCase
		if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s) || "no".equalsIgnoreCase(s) || "off".equalsIgnoreCase(s)
				|| "n".equalsIgnoreCase(s) || "f".equalsIgnoreCase(s) || "failed".equalsIgnoreCase(s) || "不同意".equals(s)
				|| "拒绝".equals(s) || "驳回".equals(s) || "否".equals(s) || "undefined".equals(s) || "disable".equals(s)) {
			return false;
		}
		//trueCase
		if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s)
				|| "y".equalsIgnoreCase(s) || "t".equalsIgnoreCase(s) || "ok".equalsIgnoreCase(s) || "success".equalsIgnoreCase(s)
				|| "同意".equals(s) || "通过".equals(s) || "是".equals(s) || "enable".equals(s)) {
			return true;
		}
		throw new IscBizException("invalid boolean string '" + s + "'.");
	}

	private static boolean bytesToBoolean(byte[] bytes) {
		// Only a one-byte array converts, with any nonzero byte meaning true. Other lengths throw
		// and show the bytes in hex.
		if (bytes.length == 1) {
			return bytes[0] != 0;
		}
		throw new IllegalArgumentException(
				String.format(ResManager.loadKDString("byte数组（%s）的长度不是1，不能转换为boolean值。", "D_0", "ai-gai-flow", new Object[0]), Hex.encode(bytes)));
	}

	/**
	 * Epoch for Double day counts. It is parsed through t's string branch while the class
	 * initialises, so that branch must not read ZERO itself.
	 */
	private final static Date ZERO = D.t("1899-12-30");

	public static java.sql.Timestamp t(Object value) {
		if (value == null) return null;
		if (value instanceof java.sql.Timestamp) {
			return (java.sql.Timestamp) value;
		}
		if (value instanceof Date) {
			return new java.sql.Timestamp(((Date) value).getTime());
		}
		if (value instanceof Long) {
			return new java.sql.Timestamp((Long) value);
		}
		if (value instanceof Double) {
			// 按自 1899-12-30 起的天数换算
			double t = ((Double) value) * 86400000L;
			return new java.sql.Timestamp((long) t + ZERO.getTime());
		}
		// Other types convert through their text, so an Integer 5 passes the digit check and
		// becomes epoch millisecond 5.
		String s0 = value.toString();
		if (s0 == null) return null;
		String s = s0.trim();
		if (s.length() == 0) {
			return null;
		}
		// Negative numbers contain '-', so they go to TimestampUtil instead of being read as
		// milliseconds.
		if (isLong(s)) {
			return new java.sql.Timestamp(Long.parseLong(s));
		}
		try {
			return TimestampUtil.parse(s);
		} catch (ParseException ex) {
			throw e(ex);
		}
	}

	private static int colonCount(String s) {
		// Counts every colon, so "12:30:00" gives 2.
		int i = s.indexOf(':');
		int count = 0;
		while (i >= 0) {
			count++;
			i = s.indexOf(':', i + 1);
		}
		return count;
	}

	public static String getDateFormat(String s) {
		String format = null;
		// Chooses a SimpleDateFormat pattern from separators alone. 'T' is checked first, then a
		// space with a '-' or '/' date, then date-only or time-only forms. A '.' selects
		// milliseconds, and exactly two colons select seconds. The test is > 0, so a separator at
		// index 0 is ignored.
		if (s.indexOf('T') > 0) {
			if (s.indexOf('.') > 0) {
				format = "yyyy-MM-dd'T'HH:mm:ss.SSS";
			}
			else {
				if (colonCount(s) == 2) {
					format = "yyyy-MM-dd'T'HH:mm:ss";
				}
				else {
					format = "yyyy-MM-dd'T'HH:mm";
				}
			}
		}
		else if (s.indexOf(' ') > 0) {
			if (s.indexOf('-') > 0) {
				if (s.indexOf('.') > 0) {
					format = "yyyy-MM-dd HH:mm:ss.SSS";
				}
				else {
					if (colonCount(s) == 2) {
						format = "yyyy-MM-dd HH:mm:ss";
					}
					else {
						format = "yyyy-MM-dd HH:mm";
					}
				}
			}
			else if (s.indexOf('/') > 0) {
				if (s.indexOf('.') > 0) {
					format = "yyyy/MM/dd HH:mm:ss.SSS";
				}
				else {
					if (colonCount(s) == 2) {
						format = "yyyy/MM/dd HH:mm:ss";
					}
					else {
						format = "yyyy/MM/dd HH:mm";
					}
				}
			}
		}
		else {
			if (s.indexOf('/') > 0) {
				format = "yyyy/MM/dd";
			}
			else if (s.indexOf('-') > 0) {
				format = "yyyy-MM-dd";
			}
			else if (s.indexOf(':') > 0) {
				if (s.indexOf('.') > 0) {
					format = "HH:mm:ss.SSS";
				}
				else {
					if (colonCount(s) == 2) {
						format = "HH:mm:ss";
					}
					else {
						format = "HH:mm";
					}
				}
			}
		}
		// A string with a space but no '-' or '/', or with no recognised separator at all, leaves
		// format null and throws here.
		if (format != null) return format;
		throw new IscBizException("illegal datetime format, s='" + s + "'.");
	}

	public static boolean isLong(String d) {
		// The empty string returns true because the loop never runs. A sign or decimal point makes
		// the result false.
		for (int i = 0, j = d.length(); i < j; i++) {
			char c = d.charAt(i);
			if (c < '0' || c > '9') return false;
		}
		return true;
	}

	public static BigDecimal n(Object o) {
		if (o == null) return BigDecimal.ZERO;
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		// Other numbers convert through their text, so a Double 0.1 becomes exactly 0.1 rather
		// than its binary expansion.
		if (o instanceof Boolean) return ((Boolean) o) ? BigDecimal.ONE : BigDecimal.ZERO;
		String s = o.toString().trim();
		if (s.length() == 0) {
			return BigDecimal.ZERO;
		}
		if (s.indexOf(',') >= 0) {
			// Commas are removed as grouping separators, so "1,234.50" gives 1234.50.
			s = s.replaceAll(",", "");
		}
		/*
		 * 单独的 "-" 视为 0。
		 */
		if (s.equals("-")) return BigDecimal.ZERO;

		return new BigDecimal(s);

	}

	/**
	 * Unchecked exceptions are returned unchanged and Errors are rethrown at once. Checked
	 * exceptions are wrapped with their message, and callers write throw e(ex) so the compiler
	 * sees the throw.
	 */
	public static RuntimeException e(Throwable e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return new IscBizException(e.getMessage(), e);
	}

	/**
	 * Checked exceptions pass through unwrapped. Only throwables that are neither Exception nor
	 * Error reach e, which wraps them.
	 */
	public static Exception e2(Throwable e) {
		if (e instanceof Exception) {
			return (Exception) e;
		}
		if (e instanceof Error) {
			throw (Error) e;
		}
		return e(e);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		}
		catch (InterruptedException e) {
			throw CommonError.THREAD_INTERRUPTED.wrap(e);
		}
	}

	public static String format(Date d, String format) {
		if (d == null) {
			return "";
		}
		// A new formatter is created on each call because SimpleDateFormat is not thread-safe. A
		// null date gives "" rather than null.
		SimpleDateFormat df = new SimpleDateFormat(format, Locale.CHINA);
		return df.format(d);
	}

	public static boolean isFatal(Throwable error) {
		if (error == null) return false;
		if (error instanceof Error) return true;
		// Any Error counts as fatal. Otherwise the chained messages are scanned for timeout
		// wording, heap exhaustion or stack overflow text.
		String text = StringUtil.getCascadeMessage(error);
		return text.contains("Timeout") || text.contains("timeout") || text.contains("TIMEOUT")
				|| text.contains("超时") || text.contains("Java heap space")
				|| text.contains("java.lang.StackOverflowError");
	}

	public static boolean isError(Throwable error) {
		if (error == null) return false;
		if (error instanceof Error) return true;
		// Unlike isFatal, timeout wording alone does not count here.
		String text = StringUtil.getCascadeMessage(error);
		return text.contains("Java heap space") || text.contains("java.lang.StackOverflowError");
	}

	public static <O> List<O> asList(O... v) {
		if (v == null) {
			throw new NullPointerException(ResManager.loadKDString( "不允许使用NULL调用本方法。","D_1", "ai-gai-flow", new Object[0]));
		}
		// Zero or one argument returns the Collections empty or singleton list. Longer arrays are
		// wrapped by Arrays.asList, which shares the caller's array. None of the three lists
		// accept add or remove.
		switch (v.length) {
			case 0:
				return Collections.emptyList();
			case 1:
				return Collections.singletonList(v[0]);
			default:
				return Arrays.asList(v);
		}
	}
}
