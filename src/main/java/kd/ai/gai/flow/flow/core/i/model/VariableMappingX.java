/*
 * Pairs an array variable with the element variable standing for one of its items, both already
 * resolved. Both fields are final and set once in the constructor.
 */
package kd.ai.gai.flow.flow.core.i.model;

/**
 * 编译后的数组变量与元素变量的对应（{@link kd.ai.gai.flow.flow.core.VariableMapping} 的名称已解析为变量）。
 */
public class VariableMappingX {

    private final VariableImpl arrayVariable;
    private final VariableImpl elementVariable;

    public VariableMappingX(VariableImpl arrayVariable, VariableImpl elementVariable) {
        this.arrayVariable = arrayVariable;
        this.elementVariable = elementVariable;
    }

    public VariableImpl getArrayVariable() {
        return arrayVariable;
    }

    public VariableImpl getElementVariable() {
        return elementVariable;
    }
}
