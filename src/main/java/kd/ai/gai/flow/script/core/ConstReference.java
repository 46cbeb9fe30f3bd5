/*
 * A read-only name reference for scripts: evaluating it looks the name up in the script context
 * through Util.get, and any assignment throws UnsupportedOperationException naming the reference.
 */
package kd.ai.gai.flow.script.core;

import javax.script.ScriptContext;

import kd.ai.gai.flow.script.Util;
import kd.bos.dataentity.resource.ResManager;

/**
 * 表达不允许赋值的引用：可以取值，赋值时报错。
 */
public class ConstReference implements Identifier, Accessor {
    private String _name;

    public ConstReference(String name) {
        _name = name;
    }

    @Override
    public Object set(ScriptContext ctx, Object value) {
        // 不允许赋值，抛出异常
        throw new UnsupportedOperationException(String.format(ResManager.loadKDString("当前上下文环境禁止对“%s”进行赋值。 ", "ConstReference_0", "ai-gai-flow", new Object[0]), _name));
    }

    @Override
    public Object eval(ScriptContext ctx) {
        // The value is read again at each evaluation, so it follows the current binding in the
        // given context rather than one fixed when the reference was built.
        return Util.get(ctx, _name);
    }

    @Override
    public String name() {
        return _name;
    }

    @Override
    public String toString() {
        return name();
    }
}
