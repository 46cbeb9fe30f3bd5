/*
 * Encodes a script value as Base64 text; its byte conversion helper is shared with Base64Decode.
 */
package kd.ai.gai.flow.script.misc;

import java.util.Base64;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 Base64Encode(data)：字节数组或文本（UTF-8）编码为 Base64 文本；null 得 null。
 */
public class Base64Encode implements NativeFunction {

	@Override
	public String name() {
		return "Base64Encode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		byte[] data = bytes(args[0]);
		return data == null ? null : Base64.getEncoder().encodeToString(data);
	}

	/**
	 * Byte arrays pass through unchanged and null stays null; any other value is encoded from its
	 * toString() as UTF-8, so 42 becomes the bytes of "42".
	 */
	static byte[] bytes(Object v) {
		if (v == null || v instanceof byte[]) return (byte[]) v;
		return v.toString().getBytes(D.UTF_8);
	}
}
