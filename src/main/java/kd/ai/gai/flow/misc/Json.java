/*
 * Wraps fastjson: parsing text after removing a "json:" prefix, and serializing with a config that
 * writes byte arrays as hex text. It also holds the whitespace test the template parsers use.
 */
package kd.ai.gai.flow.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializeConfig;

import kd.ai.gai.flow.dt.i.Hex;

/**
 * JSON读写。
 */
public class Json {

	/**
	 * 解析JSON文本；以“json:”开头的保存文本先去掉前缀。
	 */
	public static Object toObject(String text) {
		// "json:" is five characters, so substring(5) removes exactly the prefix.
		if (text.startsWith("json:")) text = text.substring(5);
		return JSON.parse(text);
	}

	/**
	 * byte[]写成十六进制文本，与BinaryType读入文本的方式一致。
	 */
	private static final SerializeConfig CONFIG = new SerializeConfig();
	static {
		CONFIG.put(byte[].class, (out, value, name, type, features) -> out.write(Hex.encode((byte[]) value)));
	}

	public static String toString(Object value) {
		return JSON.toJSONString(value, CONFIG);
	}

	/**
	 * JSON中的空白：空格、制表符、回车和换行。
	 */
	public static boolean isSpace(char c) {
		return c == ' ' || c == '\t' || c == '\r' || c == '\n';
	}

}
