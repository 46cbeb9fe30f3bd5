/*
 * Parses JSON text into script objects through Script.parseJson. Null and empty text return null,
 * and any non-text argument throws IllegalArgumentException showing its type and value.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Script;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

/**
 * JSON文本解析为对象
 *
 */
public class ParseJson implements NativeFunction {

    @Override
    public String name() {
        return "ParseJson";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object o = args[0];
        if (o == null) {
            return null;
        } else if (o instanceof CharSequence) { // 文本
            String s = o.toString();
            // Only a zero-length string maps to null; text that is only whitespace is not trimmed
            // and goes to Script.parseJson unchanged.
            return s.length() == 0 ? null : Script.parseJson(s);
        } else {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("类型：%1$s；值：%2$s",
                    "ParseJson_0", "ai-gai-flow"), o.getClass().getName(), o));
        }
    }
}
