/*
 * Scope that owns variables by name. addVariable creates and stores them, findVariable and
 * retrieveVariable look them up, and getAvailableVariables returns a copy that subclasses widen
 * with outer scopes.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.except.IscBizException;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.bos.dataentity.resource.ResManager;

/**
 * 拥有变量的元素（节点、组、根节点）。自己的变量按名称保存；每个变量在流程的变量表中还有一个地址。
 * 默认只在自己的变量中查找，节点再查找所加入的组和父节点。
 */
public abstract class AbstractVariableScope extends AbstractElement implements VariableScope {

    /**
     * Keyed by name, in declaration order.
     */
    private final Map<String, VariableImpl> variables = new LinkedHashMap<>();

    AbstractVariableScope(FlowImpl flow, String id, String title) {
        super(flow, id, title);
    }

    public VariableImpl addVariable(String id, String name, String title, DataType type) {
        VariableImpl v = new VariableImpl(getFlow(), this, id, name, title, type);
        // Adding a second variable with the same name replaces the lookup entry for that name.
        variables.put(name, v);
        return v;
    }

    @Override
    public VariableImpl findVariable(String name) {
        return variables.get(name);
    }

    /**
     * 与 findVariable 相同，但变量不存在时抛出异常。
     */
    public VariableImpl retrieveVariable(String name) {
        VariableImpl v = findVariable(name);
        // Same lookup, but a miss throws a localized exception that names this scope and the
        // variable.
        if (v == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("“%1$s”中没有变量“%2$s”。",
                    "AbstractVariableScope_0", "ai-gai-flow", new Object[0]), this, name));
        }
        return v;
    }

    /**
     * 按名称列出可见的变量；内层的变量遮住外层的同名变量。
     */
    public Map<String, VariableImpl> getAvailableVariables() {
        // Returns a copy, so callers such as NodeImpl can merge outer entries into it without
        // changing this scope.
        return new LinkedHashMap<>(variables);
    }
}
