/*
 * Small null-tolerant string helpers; parse builds on split to read query strings, and every join
 * overload goes through the collection form.
 */
package kd.ai.gai.flow.script.misc;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 字符串帮助类。
 */
public class StringUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * 去掉两端空白；null或空白时返回缺省值。
	 */
	public static String trim(String s, String defaultValue) {
		if (s == null) return defaultValue;
		s = s.trim();
		return s.length() == 0 ? defaultValue : s;
	}

	/**
	 * 去掉末尾连续的字符c。
	 */
	public static String rtrim(String s, char c) {
		if (s == null) return null;
		// Example: rtrim("abcc", 'c') walks i back from 4 to 2 and returns "ab"; a string made
		// only of c gives an empty string.
		int i = s.length();
		while (i > 0 && s.charAt(i - 1) == c) i--;
		return s.substring(0, i);
	}

	public static String join(Collection<?> c) {
		return join(c, ",");
	}

	public static String join(Collection<?> c, String seperator) {
		StringBuilder sb = new StringBuilder();
		for (Object o : c) {
			// A separator is added only once the builder already holds text, so an empty
			// collection gives an empty string; null elements print as null.
			if (sb.length() > 0) sb.append(seperator);
			sb.append(o);
		}
		return sb.toString();
	}

	public static String join(Object[] c) {
		return join(Arrays.asList(c), ",");
	}

	public static String join(Object[] c, String seperator) {
		return join(Arrays.asList(c), seperator);
	}

	public static boolean equals(String s1, String s2) {
		return s1 == null ? s2 == null : s1.equals(s2);
	}

	public static boolean endsWith(CharSequence sb, char c) {
		return sb.length() > 0 && sb.charAt(sb.length() - 1) == c;
	}

	/**
	 * 子串str在text中不重叠出现的次数。
	 */
	public static int count(String text, String str) {
		int n = 0;
		// Each search resumes after the end of the previous match, so count("aaaa", "aa") is 2,
		// not 3.
		for (int i = text.indexOf(str); i >= 0; i = text.indexOf(str, i + str.length())) n++;
		return n;
	}

	/**
	 * 按字符c拆分，保留空的部分。
	 */
	public static String[] split(String s, char c) {
		List<String> parts = new ArrayList<>();
		int from = 0;
		// Example: split("a,,b", ',') gives ["a", "", "b"], and input without c gives a
		// one-element array holding the whole string.
		for (int i = s.indexOf(c); i >= 0; i = s.indexOf(c, from)) {
			parts.add(s.substring(from, i));
			from = i + 1;
		}
		// The tail after the last separator is always added, so a trailing c yields a final empty
		// part.
		parts.add(s.substring(from));
		return parts.toArray(new String[0]);
	}

	/**
	 * 解析URL查询串“a=1&b=2”，名称和值按UTF-8解码；同名参数后者为准。
	 */
	public static Map<String, Object> parse(String queryString) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (String item : split(queryString, '&')) {
			// Empty items from && or a trailing & are skipped; an item without = maps to an empty
			// value, so "a=1&b" gives a=1 and b="".
			if (item.length() == 0) continue;
			int i = item.indexOf('=');
			String name = i < 0 ? item : item.substring(0, i);
			String value = i < 0 ? "" : item.substring(i + 1);
			// A repeated name overwrites the earlier value but keeps its first position in the
			// LinkedHashMap.
			map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return map;
	}

	public static String toLowerCase(String s) {
		// A fixed locale keeps case mapping independent of the default locale, which in Turkish,
		// for example, maps i differently.
		return s == null ? null : s.toLowerCase(Locale.ENGLISH);
	}

	public static String toUpperCase(String s) {
		return s == null ? null : s.toUpperCase(Locale.ENGLISH);
	}

}
