/*
 * Runs script text as a node's action. compile must run before invoke or either breakpoint hook,
 * because script stays null until then; the VariableScope argument is not used. Attaching or
 * detaching a breakpoint passes the compiled program to InlineScriptDebuggerAction.
 */
package kd.ai.gai.flow.flow.core.plugin.ext;

import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.debugger.InlineScriptDebuggerAction;
import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.script.Script;

/**
 * 以 LifeScript 脚本作为节点应用：脚本在节点编译时编译，执行时以节点的执行作为上下文，
 * 脚本中的名称读写执行可见的流程变量。
 */
public class ScriptApplication implements Application, DebuggerAction {

    private final String text;

    private Script script;

    public ScriptApplication(String text) {
        this.text = text;
    }

    @Override
    public void compile(VariableScope fv) {
        // Each call parses the text again and replaces the previous script.
        script = Script.compile(text);
    }

    @Override
    public void invoke(Execution ctx) {
        script.eval(ctx);
    }

    @Override
    public void onAttachBreakpoint() {
        InlineScriptDebuggerAction.onAttachBreakpoint(script.getProgram());
    }

    @Override
    public void onDetachBreakpoint() {
        InlineScriptDebuggerAction.onDetachBreakpoint(script.getProgram());
    }

    @Override
    public String toString() {
        return text;
    }
}
