/*
 * Stand-in for the platform's multi-language resource manager (kd.bos), which no registry serves.
 * It holds no translations: the text given by the caller is the text returned.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	/**
	 * Returns the text itself; with parameters, the text formatted with them.
	 */
	public static String loadKDString(String text, String key, String app, Object... params) {
		if (params == null || params.length == 0) return text;
		return String.format(text, params);
	}

}
