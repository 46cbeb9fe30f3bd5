/*
 * Parses date/time strings in many loose layouts into Timestamp, and formats dates back out with
 * full fractional seconds. parse first calls split, which cuts the trimmed input into five slots:
 * date, date-time separator, time, fraction digits and zone. check then builds a SimpleDateFormat
 * pattern from the filled slots, join glues the same slots together without the fraction, and
 * parseNanos writes the fraction straight into the result. format works the other way, widening
 * the millisecond digits SimpleDateFormat writes to the Timestamp's nanoseconds.
 */
package kd.ai.gai.flow.dt;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间操作帮助类
 */
public class TimestampUtil {
	/**
	 * 使用宽松的日期格式解析日期，可以解析2020/6/3这样的日期。
	 * @param s 需要解析日期的字符串，格式必须是yyyy-MM-dd'T'HH:mm:ss.SSS+-HH:mm或yyyy-M-d'T'H:m:s.S++-HH:mm或yyyy/M/d H:m:s.S++-HH:mm或yyyy/M/d H:m:s.S++-HH:mm，或yyyyMMdd +-HH:mm，或HHmmss +-HH:mm或HHmm +-HH:mm，或yyyyMMdd或HHmmss
	 * @return 解析后的日期
	 */
	public static Timestamp parse(String s)
			throws ParseException {
		String[] tokens = split(s);
		// check must run before join because appendDateTimeSeperator rewrites a non-breaking-space
		// separator to a plain space, so the joined text then matches the pattern.
		SimpleDateFormat df = new SimpleDateFormat(check(tokens, s));
		Timestamp ts = new Timestamp(df.parse(join(tokens)).getTime());
		// The fraction never reaches SimpleDateFormat; setting it here replaces the whole
		// sub-second part, so digits finer than milliseconds survive.
		parseNanos(ts, tokens);
		return ts;
	}

	private static void parseNanos(Timestamp ts, String[] tokens) {
		// Digits are right-padded to nine and cut at nine, so "5" becomes 500000000 ns and
		// "1234567891" keeps only its first nine digits.
		if (tokens[3] != null)
			ts.setNanos(Integer.parseInt((tokens[3] + "000000000").substring(0, 9)));
	}

	private static String join(String[] tokens) {
		StringBuilder sb = new StringBuilder();
		if (tokens[0] != null)
			sb.append(tokens[0]);
		if (tokens[1] != null)
			sb.append(tokens[1]);
		if (tokens[2] != null)
			sb.append(tokens[2]);
		// Slot 3 is skipped because the pattern has no field for it; parseNanos handles it
		// instead.
		if (tokens[4] != null)
			sb.append(tokens[4]);
		return sb.toString();
	}

	/**
	 * Pattern pieces are appended in the same slot order join uses, so each pattern part lines up
	 * with its text.
	 */
	private static String check(String[] tokens, String s) {
		StringBuilder format = new StringBuilder();
		appendDateFormat(format, tokens, s);
		appendDateTimeSeperator(format, tokens, s);
		appendTimeFormat(format, tokens, s);
		appendTimeZoneFormat(format, tokens);
		return format.toString();
	}

	private static void appendTimeZoneFormat(StringBuilder format, String[] tokens) {
		String tz = tokens[4];
		if (tz == null)
			return;
		// A lone "Z" is the ISO 8601 UTC marker, which pattern X reads.
		if ("Z".equals(tz))
			format.append("X");
		else {
			char c = tz.charAt(0);
			if (c == '+' || c == '-') {
				// "+08" (three chars or fewer) uses X, "+0800" without a colon uses Z, and
				// "+08:00" uses XXX; a zone not starting with a sign is read as a name through z.
				if (tz.length() <= 3)
					format.append("X");// 时区式+08
				else
					if (tz.indexOf(':') < 0)
						format.append("Z");// 时区式+0800
					else // 时区式+08:00
						format.append("XXX");
			} else
				format.append("z");// 标准式中国标准时间
		}
	}

	private static void appendDateTimeSeperator(StringBuilder format, String[] tokens, String s) {
		String x = tokens[1];
		if (x == null)
			return;
		char c = x.charAt(0);
		// A non-breaking space is also replaced in the token itself, because join later emits
		// tokens[1].
		if (c == ' ' || c == '\u00a0') {
			if (c == '\u00a0')
				tokens[1] = String.valueOf(' ');
			format.append(" ");
		} else
			if (c == 'T')
				format.append("'T'");
			else
				throw new IllegalArgumentException("'" + s + "'");
	}

	private static void appendDateFormat(StringBuilder format, String[] tokens, String s) {
		String d = tokens[0];
		if (d == null)
			return;
		// A date longer than ten characters, the length of "2020-06-03", is rejected.
		if (d.length() > 10)
			throw new IllegalArgumentException("'" + s + "'");
		// The separator must appear after the first character, and the first separator kind found
		// decides the pattern.
		if (d.indexOf('-') > 0)
			format.append("yyyy-MM-dd");
		else
			if (d.indexOf('/') > 0)
				format.append("yyyy/MM/dd");
			else
				if (d.indexOf('.') > 0)
					format.append("yyyy.MM.dd");
				else {
					// Separator-free dates must be all digits: 8 digits read as yyyyMMdd, 6 as
					// yyMMdd, 4 as yyMM; any other length fails.
					if (!isInteger(d))
						throw new IllegalArgumentException("'" + s + "'");
					if (d.length() == 8)
						format.append("yyyyMMdd");
					else
						if (d.length() == 6)
							format.append("yyMMdd");
						else
							if (d.length() == 4)
								format.append("yyMM");
							else
								throw new IllegalArgumentException("'" + s + "'");
				}
	}

	private static void appendTimeFormat(StringBuilder format, String[] tokens, String s) {
		String t = tokens[2];
		if (t == null)
			return;
		// A time longer than eight characters, the length of "HH:mm:ss", is rejected.
		if (t.length() > 8)
			throw new IllegalArgumentException("'" + s + "'");
		int i = t.indexOf(':');
		if (i < 0) { // 120403或1204
			if (!isInteger(t))
				throw new IllegalArgumentException("'" + s + "'");
			// Six digits read as HHmmss; four digits read as HHmm only when no fraction followed.
			if (t.length() == 6)
				format.append("HHmmss");
			else
				if (t.length() == 4 && tokens[3] == null)
					format.append("HHmm");
				else
					throw new IllegalArgumentException("'" + s + "'");
		} else
			if (t.indexOf(':', i + 1) > i)
				format.append("HH:mm:ss");
			else {
				// A single colon means hours and minutes only, and a fraction after minutes is
				// rejected.
				if (tokens[3] != null)
					throw new IllegalArgumentException("'" + s + "'");
				format.append("HH:mm");
			}
	}

	/**
	 * Checks ASCII digits only; an empty string counts as an integer because the loop never runs.
	 */
	private static boolean isInteger(String t) {
		int j = t.length();
		for (int i = 0; i < j; i++) {
			char c = t.charAt(i);
			if (c < '0' || c > '9')
				return false;
		}
		return true;
	}

	/**
	 * Slots are 0 date, 1 separator char, 2 time, 3 fraction digits, 4 zone; unfilled slots stay
	 * null. For example, "2020-06-03T12:00:00.123+08:00" gives "2020-06-03", "T", "12:00:00",
	 * "123", "+08:00".
	 */
	private static String[] split(String s) {
		s = s.trim();
		String[] tokens = new String[5];
		int i = 0;
		// Scanning starts at index 1, so the first character always joins the date slot.
		int j = 1;
		while (j < s.length()) {
			char c = s.charAt(j);
			if (c == '-' || c == '/' || c == '.' || (c >= '0' && c <= '9'))
				j++;
			else {
				tokens[0] = s.substring(i, j); // 拆分出日期部份，如2020-02-02
				tokens[1] = s.substring(j, j + 1); // 拆分出时日期时间分隔符
				i = j + 1;
				break;
			}
		}
		// Input made only of digits, '-', '/' and '.' becomes a date alone, except that six or four
		// bare digits are a time of day, so "120403" is parsed with HHmmss.
		if (tokens[0] == null) {
			tokens[s.length() < 8 && isInteger(s) ? 2 : 0] = s;
			return tokens; // 没有时间部分，那么就是yyyymmdd这样的；HHmmss或HHmm只有时间部分
		}
		// A separator as the last character, as in "2020-06-03T", leaves no time and fails.
		if (i == s.length())
			throw new IllegalArgumentException("'" + s + "'");
		if (":".equals(tokens[1])) { // 拆分出来的“日期”可能是时间部分的”时“
			// For "12:04:03" the date scan stops at ':' holding "12"; clearing both slots and
			// restarting at 0 rescans the whole text as time.
			tokens[0] = null;
			tokens[1] = null;
			i = 0; // 虽然没有日期部分，但是有时间部分
		}
		while (i < s.length() && s.charAt(i) == ' ') // 跳过多余的符号
			i++;
		// 以下是时间部分的处理
		j = i + 1;
		while (j < s.length()) {
			char c = s.charAt(j);
			if (c == ':' || (c >= '0' && c <= '9'))
				j++;
			else {
				tokens[2] = s.substring(i, j); // 拆分出纯时间部分
				i = j;
				break;
			}
		}
		if (tokens[2] == null) {
			tokens[2] = s.substring(i);
			return tokens; // 没有时区部分，yyyymmddhhmmss这样的格式
		}
		// Whatever follows the time and is not a dot is taken, trimmed, as the zone, such as "
		// GMT" or "+08:00".
		if (s.charAt(i) != '.') {
			if (i < s.length())
				tokens[4] = s.substring(i).trim(); // 有时区部分
			return tokens;
		}
		// 以下是有微秒的处理
		i++;
		// i now points past the dot, so the dot lands in no slot.
		j = i;
		while (j < s.length()) {
			char c = s.charAt(j);
			if (c >= '0' && c <= '9')
				j++;
			else {
				tokens[3] = s.substring(i, j); // 拆分出微秒部分
				i = j;
				break;
			}
		}
		// Digits running to the end become the fraction; a trailing lone dot leaves slot 3 null.
		if (tokens[3] == null) {
			if (i < s.length())
				tokens[3] = s.substring(i);
			return tokens; // 没有时区部分
		}
		tokens[4] = s.substring(i).trim(); // 有时区部分
		return tokens;
	}

	/**
	 * 格式化时间，将时间对象按照指定格式转换为时间字符串
	 * @param d 需要格式化的时间
	 * @param format 格式化形式，如yyyy-MM-dd'T'HH:mm:ss这样的标记
	 * @return 格式好的日期字符串
	 */
	public static String format(Date d, String format) {
		SimpleDateFormat df = new SimpleDateFormat(format);
		String s = df.format(d);
		// 处理纳秒部分
		if (d instanceof Timestamp) {
			Timestamp ts = (Timestamp) d;
			// The search starts at index 15, so dots inside a dotted date such as "2020.06.03" are
			// passed over.
			int i = s.indexOf('.', 15);
			// The text is rebuilt only when nanoseconds go beyond whole milliseconds; for example,
			// 123456000 ns turns "12:00:00.123" into "12:00:00.123456".
			if (i > 0 && ts.getNanos() % 1000000 > 0) {
				int j = findNonDigital(s, i + 1);
				StringBuilder sb = new StringBuilder();
				sb.append(s.substring(0, i));
				sb.append('.');
				String nanos = new DecimalFormat("000000000").format(ts.getNanos());
				int k = nanos.length() - 1;
				// Trailing zeros are trimmed; the loop always stops because the remainder check
				// guarantees a nonzero digit.
				while (nanos.charAt(k) == '0')
					k--;
				sb.append(nanos.substring(0, k + 1));
				// Text after the old fraction digits, such as a zone, is kept.
				if (j < s.length())
					sb.append(s.substring(j));
				return sb.toString();
			}
		}
		return s;
	}

	/**
	 * Returns the index of the first non-digit at or after i, or the length when digits run to the
	 * end.
	 */
	private static int findNonDigital(String s, int i) {
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c < '0' || c > '9')
				break;
			i++;
		}
		return i;
	}

}
