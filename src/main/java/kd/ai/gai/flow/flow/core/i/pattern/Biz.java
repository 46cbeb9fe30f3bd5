/*
 * Turns a BIZ node into commands that run an application: apply compiles the application against
 * the node, inserts the invoke command and stores the application on the node. A non-null callback
 * also flags the flow as having async nodes, is compiled and stored, and adds three pause
 * commands. A non-null await adds the await command and is stored.
 */
package kd.ai.gai.flow.flow.core.i.pattern;

import kd.ai.gai.flow.flow.core.i.c.app.AwaitCallBack;
import kd.ai.gai.flow.flow.core.i.c.app.InvokeApplication;
import kd.ai.gai.flow.flow.core.i.c.common.Pause;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.model.Pattern;
import kd.ai.gai.flow.flow.core.plugin.Application;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;

public class Biz extends Pattern {

    private Application app;

    private Callback callback;

    private Await await;


    /**
     * Leaves await null, so apply adds no await step.
     */
    public Biz(Application app, Callback callback) {
        super(500, "BIZ", "BIZ");
        this.app = app;
        this.callback = callback;
    }

    public Biz(Application app, Callback callback, Await await) {
        super(500, "BIZ", "BIZ");
        this.app = app;
        this.callback = callback;
        this.await = await;
    }

    @Override
    public void apply(NodeImpl node) {
        // 编译应用并注入调用命令
        app.compile(node);
        node.insert(new InvokeApplication(app));
        node.setApplication(app);

        if (callback != null) {
            // 标记流程包含异步执行的节点
            node.getFlow().setHasAsyncNodes();
            // 指定回调等待的命令以及回调实现逻辑
            callback.compile(node);
            node.setCallback(callback);
            node.insert(Pause.CMD_AFTER_APP_STARTED);
            node.insert(Pause.CMD_AFTER_PARTIALLY_DONE);
            node.insert(Pause.CMD_INTERRUPT);
        }

        if (await != null) {
            node.insert(AwaitCallBack.CMD_AWAIT_CALL_BACK);
            node.setAwait(await);
        }
    }
}
