/*
 * Runs one pluggable Application as a flow command, turning any Throwable it raises into a
 * recorded runtime error and a failed execution. When the flow has a logger and the runtime's
 * logger level is INFO, it snapshots every variable available to the node before the call.
 * Afterwards it logs each one whose value changed, with its new and old JSON forms. It also
 * forwards debugger breakpoint attach and detach events to the application when the application
 * implements DebuggerAction.
 */
package kd.ai.gai.flow.flow.core.i.c.app;

import java.util.Collection;

import kd.ai.gai.flow.debugger.DebuggerAction;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.Logger;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.c.DebuggerBreakpoint;
import kd.ai.gai.flow.flow.core.i.model.VariableImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.misc.StringUtil;
import kd.ai.gai.flow.script.feature.op.compare.Equals;
import kd.bos.dataentity.resource.ResManager;

public class InvokeApplication extends Command implements DebuggerBreakpoint, DebuggerAction {
    private Application app;

    public InvokeApplication(Application app) {
        super(5000000);
        this.app = app;
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // CHECK VARIABLES CONTENT EACH TIME AFTER CALLING APPLICATION
        VariableImpl[] vars = getVariables(e);
        // The snapshot is taken before the call so values mutated by the application can be
        // compared against it; it is null when variable logging is off.
        Object[] values = backupVariables(e, vars);
        try {
            // 设置TRACE
            TraceUtil.setTag(e);

            app.invoke(e);
            return 1;
        } catch (Throwable error) {
            e.getRuntime().pushError(error);
            e.bizFailed();
            return 0;
        } finally {
            // Runs on success and failure alike, so changes made before an application error still
            // get logged.
            checkVariables(e, vars, values);
        }
    }

    private VariableImpl[] getVariables(ExecutionImpl e) {
        Collection<VariableImpl> list = e.getDefine().getAvailableVariables().values();
        return list.toArray(new VariableImpl[list.size()]);
    }

    private void checkVariables(ExecutionImpl e, VariableImpl[] vars, Object[] values) {
        Logger logger = e.getRuntime().getFlow().getLogger();
        if (!needsVariableLog(e, logger)) {
            return;
        }
        for (int i = 0; i < vars.length; i++) {
            VariableImpl v = vars[i];
            Object original = values[i];
            Object current = e.get(v);
            // Compared with the script Equals operator rather than reference identity; each
            // differing value is rendered through its variable's DataType and passed to
            // StringUtil.trim with 8000.
            if (!Equals.equals(original, current)) {
                DataType type = v.getType();
                String text = String.format(ResManager.loadKDString("变量（%s）的内容改变了。",
                        "InvokeApplication_0", "ai-gai-flow", new Object[0]), v.getName()) + "\r\n"
                        + String.format(ResManager.loadKDString("新值：%s", "InvokeApplication_1", "ai-gai-flow", new Object[0]), StringUtil.trim(type.forJson(current), 8000)) + "\r\n"
                        + String.format(ResManager.loadKDString("原值：%s", "InvokeApplication_2", "ai-gai-flow", new Object[0]), StringUtil.trim(type.forJson(original), 8000));
                logger.info(e, text);
            }
        }
    }

    private Object[] backupVariables(ExecutionImpl e, VariableImpl[] vars) {
        Logger logger = e.getRuntime().getFlow().getLogger();
        if (!needsVariableLog(e, logger)) {
            return null;
        }

        Object[] values = new Object[vars.length];
        for (int i = 0; i < vars.length; i++) {
            VariableImpl v = vars[i];
            values[i] = e.get(v);
        }
        return values;
    }

    private boolean needsVariableLog(ExecutionImpl e, Logger logger) {
        return logger != null && e.getRuntime().getLoggerLevel() == Logger.Level.INFO;
    }

    @Override
    public String toString() {
        String name = app.toString();
        // A default Object.toString is the class name followed by @ and a hash, so
        // "a.b.MyApp@1f2e" becomes "MyApp"; custom names are kept as they are.
        if (name.startsWith(app.getClass().getName())) {
            name = app.getClass().getSimpleName();
        }
        return name;
    }

    @Override
    public void onAttachBreakpoint() {
        if (app instanceof DebuggerAction) {
            ((DebuggerAction) app).onAttachBreakpoint();
        }
    }

    @Override
    public void onDetachBreakpoint() {
        if (app instanceof DebuggerAction) {
            ((DebuggerAction) app).onDetachBreakpoint();
        }
    }
}
