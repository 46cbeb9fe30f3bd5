/*
 * Decides, for a pause command, whether execution continues, by reading a boolean flow property
 * chosen by the command's label. The four shared instances are built once through the private
 * constructor, and invoke switches on the label each one was given, so only those labels reach it.
 */
package kd.ai.gai.flow.flow.core.i.c.common;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 流程暂停操作。
 *
 */
public class Pause extends Command {

    /**
     * 流程配置项，用于决定流程是否能够异步回调。
     */
    public static final String PROPERTIES_ENABLE_ASYNC_CALLBACK = "enableAsyncCallBack";

    /**
     * 流程配置项，用于决定流程是否能够中断。
     */
    public static final String PROPERTIES_ENABLE_INTERRUPT = "enableInterrupt";

    /**
     * 流程应用启动后的暂停指令。
     */
    public static final Command CMD_AFTER_APP_STARTED = new Pause(7000000);

    /**
     * 流程应用挂起后的暂停指令。
     */
    public static final Command CMD_AFTER_SUSPENDED = new Pause(30000000);

    /**
     * 流程应用部分完成后的暂停指令。
     */
    public static final Command CMD_AFTER_PARTIALLY_DONE = new Pause(8000003);

    /**
     * 流程应用中断时的暂停指令。
     */
    public static final Command CMD_INTERRUPT = new Pause(8000005);

    private Pause(int label) {
        super(label);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        int result;
        switch (this.getLabel()) {
            case 7000000:
            case 8000003:
                Object enableAsyncCallBack = e.getProperty(PROPERTIES_ENABLE_ASYNC_CALLBACK);
                // A missing property counts as false, so absent gives 1 and true gives 0; a value
                // that is not a Boolean makes the cast throw ClassCastException.
                boolean isAsyncCallBack = enableAsyncCallBack != null && (Boolean) enableAsyncCallBack;
                result = isAsyncCallBack ? 0 : 1;
                break;
            case 8000005:
                Object enableInterrupt = e.getProperty(PROPERTIES_ENABLE_INTERRUPT);
                boolean isInterrupt = enableInterrupt != null && (Boolean) enableInterrupt;
                result = isInterrupt ? 0 : 1;
                break;
            // CMD_AFTER_SUSPENDED's label lands here, so that command always returns 0 without
            // reading any property.
            default:
                result = 0;
        }
        return result;
    }
}
