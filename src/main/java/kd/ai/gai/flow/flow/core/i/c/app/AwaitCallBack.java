/*
 * Blocks the node until an external component signals completion for the callback id held in the
 * execution's properties. It polls the node's Await in slices of at most one second until success,
 * timeout or runtime termination. A timeout or a non-"0" error code records an error and fails the
 * execution. On success the node's Callback, if any, receives the result params and decides
 * whether the node continues. Any exception thrown on the way is also recorded as a failure.
 */
package kd.ai.gai.flow.flow.core.i.c.app;

import kd.ai.gai.flow.flow.core.exception.AwaitTimeOutException;
import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;
import kd.ai.gai.flow.flow.core.plugin.Await;
import kd.ai.gai.flow.flow.core.plugin.Callback;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * 指令：按回调id等待外部组件的完成信号，每次等待一个时间间隔，直到成功、超时或运行被终止；
 * 超时则记录业务异常，成功则进行回调处理
 */
public class AwaitCallBack extends Command {
    /**
     * Shared instance; every field is a static constant, so one object can serve every execution.
     */
    public static final Command CMD_AWAIT_CALL_BACK = new AwaitCallBack();

    /**
     * 等待回调id
     */
    public static final String PROPERTY_AWAIT_CALL_BACK_ID = "await_callback_id";
    /**
     * 等待回调超时时间
     */
    public static final String PROPERTY_AWAIT_CALL_BACK_TIME_OUT = "await_callback_timeout";
    /**
     * mills，10min
     */
    private static final long DEFAULT_TIME_OUT = 1000 * 60 * 10L;
    /**
     * mills，每次wait的时间间隔
     */
    private static final long INTERVAL = 1000L;

    public AwaitCallBack() {
        super(8000004);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        try {
            Await await = null;
            Object def = e.getDefine();
            if (def instanceof NodeImpl) {
                await = ((NodeImpl) def).getAwait();
            }
            // Nodes without an Await, or definitions that are not NodeImpl, pass straight through
            // with 1.
            if (await == null) {
                return 1;
            }

            String callBackId = (String) e.getProperty(PROPERTY_AWAIT_CALL_BACK_ID);
            // Without a callback id there is nothing to wait on, so the step passes through rather
            // than failing.
            if(StringUtils.isEmpty(callBackId)){
                return 1;
            }
            //获取超时时间
            long timeout = 0L;
            Object oTimeOut = e.getProperty(PROPERTY_AWAIT_CALL_BACK_TIME_OUT);
            if (oTimeOut != null) {
                // A non-Long value makes this cast throw, which lands in the catch below as a
                // failure.
                timeout = (Long) oTimeOut;
            }
            if (timeout <= 0L) {
                timeout = DEFAULT_TIME_OUT;
            }
            final long configuredTimeout = timeout;
            AwaitResult result = null;
            // Each pass waits at most INTERVAL and deducts INTERVAL, continuing while at least one
            // full interval remains. For the default 600000 ms that gives 600 waits of 1000 ms; a
            // 500 ms timeout gives a single 500 ms wait.
            do {
                result = await.wait(e, callBackId, Math.min(INTERVAL, timeout));
                if (result.isSuccess()) {
                    break;
                }
                timeout -= INTERVAL;
                // Checked after every failed wait, so a terminated runtime stops polling within
                // about one interval and returns 0 without recording an error.
                if (e.getRuntime().isTerminated()) {
                    return 0;
                }

            } while (timeout - INTERVAL >= 0L);

            if (!result.isSuccess()) {
                //超时了，抛出一个业务异常
                e.getRuntime().pushError(new AwaitTimeOutException(
                        String.format("%s: %sms",
                                ResManager.loadKDString("等待外部完成信号超时",
                                        "AwaitCallBack_0",
                                        "ai-gai-flow",
                                        new Object[0]),
                                configuredTimeout)));
                e.bizFailed();
                return 0;
            }

            //成功了需要去判断exception 和 params
            boolean bIsContinue = true;
            ErrorCode errorCode = result.getErrorCode();
            // A missing, empty or "0" code counts as success; any other code becomes a KDException
            // and fails the node.
            if(errorCode != null && StringUtils.isNotEmpty(errorCode.getCode()) && !errorCode.getCode().equals("0")){
                e.getRuntime().pushError(new KDException(errorCode));
                e.bizFailed();
                return 0;
            }

            Object injectParams= result.getParams();
            Callback callback = ((NodeImpl) def).getCallback();
            if (callback != null) {
                bIsContinue = callback.inject(e, injectParams);
            }
            return bIsContinue ? 1 : 0;

        } catch (Exception ex) {
            // CATCH ALL EXCEPTIONS AND MARK THE EXECUTION AS FAILED
            e.getRuntime().pushError(ex);
            e.bizFailed();
            return 0;
        }
    }

}
