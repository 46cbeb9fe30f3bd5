/*
 * Compiles the "$$" smart-string construct into an Evaluator during analysis. If the operand is a
 * literal String, the template is parsed once with the statement's context, and each eval only
 * translates it against the current unmodifiable bindings. Otherwise the operand is evaluated on
 * every run, must yield text, and is parsed afresh against a copy of the program context before
 * translating. Both evaluators cast the runtime ScriptContext to LifeScriptContext.
 */
package kd.ai.gai.flow.script.feature.tool.string;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.format.Format;
import kd.ai.gai.flow.script.LifeScriptContext;
import kd.ai.gai.flow.script.Util;
import kd.ai.gai.flow.script.core.Constructor;
import kd.ai.gai.flow.script.core.Evaluator;
import kd.ai.gai.flow.script.core.Statement;
import kd.bos.dataentity.resource.ResManager;

/**
 * 描述：智能字符串
 */
public class SmartString implements Constructor {

    @Override
    public Object analyze(Statement statement, Position pos) throws ScriptException {
        Object s = pos.getOperand(statement, 0);
        // Only a literal String can be parsed ahead of time; any other operand is an expression
        // whose text is known only at run time.
        if (s instanceof String){
            return createStaticFormat((String) s,statement.getContext());
        }
        return createDynamicFormat(s);
    }

    @Override
    public String name() {
        return "$$";
    }

    @Override
    public String toString() {
        return name();
    }

    private Object createDynamicFormat(Object s) {
        return new Evaluator() {

            @Override
            public Object eval(ScriptContext ctx) {
                Object format = Util.eval(ctx, s);

                if (format instanceof CharSequence) {
                    // Format.parse receives a new HashMap copy on each eval rather than the
                    // program's own context map.
                    HashMap<String, Object> sctx = duplicateScriptContext(ctx);
                    Format fm = Format.parse(format.toString(),sctx);
                    Map<String, Object> binding = ((LifeScriptContext) ctx).getUnmodifiableBindings();
                    return fm.translate(binding);
                } else {
                    // Non-text results, null included, are rejected; the message shows the operand
                    // expression s, not its evaluated value.
                    throw new IscBizException(String.format(ResManager.loadKDString("'%s'的值不是字符串，不能作为智能字符串模板。",
                            "SmartString_0", "ai-gai-flow"), s));
                }
            }

            private HashMap<String, Object> duplicateScriptContext(ScriptContext ctx) {
                Map<String, Object> map = ((LifeScriptContext) ctx).getProgram().getContext();
                HashMap<String, Object> sctx = new HashMap<>();
                sctx.putAll(map);
                return sctx;
            }
        };
    }

    private Object createStaticFormat(String s, Map<String, Object> ctx) {
        return new Evaluator() {
            // This initializer uses createStaticFormat's Map parameter ctx, not eval's
            // ScriptContext; parsing happens once, when the Evaluator is built, and every later
            // eval reuses it.
            private Format format = Format.parse(s,ctx);

            @Override
            public Object eval(ScriptContext ctx) {
                Map<String, Object> binding = ((LifeScriptContext) ctx).getUnmodifiableBindings();
                return format.translate(binding);
            }
        };
    }

}
