/*
 * Decodes Base64 input for scripts, taking text or bytes through Base64Encode.bytes, and returns
 * raw bytes or, when a second argument is given, text in that charset.
 */
package kd.ai.gai.flow.script.misc;

import java.util.Base64;

import javax.script.ScriptContext;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.script.core.NativeFunction;

/**
 * 脚本函数 Base64Decode(text[, charset])：解码为字节数组；给出字符集时解码为该字符集的文本。null 得 null。
 */
public class Base64Decode implements NativeFunction {

	@Override
	public String name() {
		return "Base64Decode";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if (args[0] == null) return null;
		// The MIME decoder skips line breaks, so wrapped Base64 text also decodes.
		byte[] data = Base64.getMimeDecoder().decode(Base64Encode.bytes(args[0]));
		return args.length > 1 ? new String(data, java.nio.charset.Charset.forName(D.s(args[1]))) : data;
	}
}
