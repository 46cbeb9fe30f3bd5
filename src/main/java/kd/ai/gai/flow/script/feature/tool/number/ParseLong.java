/*
 * Converts a script value to a long. Numbers are truncated, Dates become epoch milliseconds and
 * Booleans become 1 or 0. Other values are parsed from their trimmed text, and null or blank text
 * returns null.
 */
package kd.ai.gai.flow.script.feature.tool.number;

import java.util.Date;

import javax.script.ScriptContext;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.script.core.NativeFunction;
import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：文本转整数
 *
 */
public class ParseLong implements NativeFunction {


    @Override
    public String name() {
        return "parseLong";
    }

    @Override
    public String toString(){
        return name();
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object v = args[0];
        if (v == null) {
            return null;
        } else if (v instanceof Number){
            // longValue truncates, so 3.9 becomes 3.
            return ((Number)v).longValue();
        } else if (v instanceof Date) {
            return ((Date)v).getTime();
        } else if (v instanceof Boolean){
            return ((Boolean)v) ? 1L : 0L;
        }

        String s = v.toString().trim(); // 支持负数
        if (s.length() == 0) {
            return null;
        }
        // The length guard rejects obviously oversized text before parsing; non-numeric text, or
        // 19 digits above Long.MAX_VALUE, still reaches Long.parseLong and throws
        // NumberFormatException.
        if (s.length() < 20) { // 长整数绝对值最大为 9223372036854775808，共19个字符
            return Long.parseLong(s);
        }
        // "-9223372036854775808" has 20 characters and starts with '-', so it is parsed, while
        // "12345678901234567890" falls through to the error below.
        if (s.length() == 20 && s.charAt(0) == '-'){ // 正数19个字符、负数20个字符
            return Long.parseLong(s);
        }
        throw new IscBizException(String.format(ResManager.loadKDString("字符串（%s）表示的长整数值太大！",
                "ParseLong_0", "ai-gai-flow"), s));
    }

}
