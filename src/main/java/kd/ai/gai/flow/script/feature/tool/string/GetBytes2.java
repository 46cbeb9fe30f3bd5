/*
 * Turns a string into a byte array for scripts. A BinaryString returns its own bytes, other
 * CharSequence values are encoded with the charset given as a second argument or UTF-8, and null
 * returns null. Any other type throws UnsupportedOperationException naming that type.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import java.io.UnsupportedEncodingException;

import javax.script.ScriptContext;

import kd.ai.gai.flow.err.CommonError;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.ai.gai.flow.script.data.BinaryString;
import kd.bos.dataentity.resource.ResManager;

/**
 * 字符串转字节数组，可指定字符集，默认UTF-8；BinaryString直接返回其字节数组。
 */
public class GetBytes2 implements NativeFunction {
    private static final String NAME = "getBytes2";

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public final Object call(ScriptContext ctx, Object[] args) {
        Object v = args[0];
        if (v == null) {
            return null;
        }
        if (v instanceof BinaryString) {
            return ((BinaryString)v).getBytes();
        } else if (v instanceof CharSequence) {
            // The charset is read only when exactly two arguments are passed; with three or more,
            // UTF-8 is used, and a non-String second argument throws ClassCastException.
            String charset = args.length == 2 ? (String) args[1] : "UTF-8";
            try {
                return v.toString().getBytes(charset);
            } catch (UnsupportedEncodingException e){
                // An unknown charset name is reported as INVALID_CHARSET carrying that name.
                throw CommonError.INVALID_CHARSET.create(e,charset);
            }
        }
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("args[0] 的类型是：%s",
                "GetBytes2_0", "ai-gai-flow"), v.getClass().getSimpleName()));
    }

}
