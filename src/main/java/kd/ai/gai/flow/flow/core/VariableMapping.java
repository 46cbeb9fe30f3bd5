/*
 * Immutable pair of variable names linking an array variable to its per-branch element variable.
 * It stores names only; resolving them to variables is left to the caller.
 */
package kd.ai.gai.flow.flow.core;

/**
 * 数组变量与元素变量的对应（按变量名称）：异步分支按数组拆分时，每个分支的元素变量取数组的一个元素；
 * 数组输出时，各分支的元素变量依次组成数组。
 */
public class VariableMapping {

    private final String arrayVariable;
    private final String elementVariable;

    public VariableMapping(String arrayVariable, String elementVariable) {
        this.arrayVariable = arrayVariable;
        this.elementVariable = elementVariable;
    }

    public String getArrayVariable() {
        return arrayVariable;
    }

    public String getElementVariable() {
        return elementVariable;
    }
}
