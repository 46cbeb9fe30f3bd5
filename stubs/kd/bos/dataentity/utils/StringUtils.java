/*
 * Stand-in for the platform's string helpers (kd.bos), which no registry serves.
 */
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

}
