/*
 * Signals a script run that exceeded its time limit; both constructor arguments are in
 * milliseconds.
 */
package kd.ai.gai.flow.script;

import kd.bos.dataentity.resource.ResManager;

/**
 * 脚本执行超时异常类
 *
 */
public class TimeoutException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public TimeoutException(long executeTime, long timeout) {
        // The execution time keeps its fraction but the limit is integer-divided, so 12345 ms and
        // 10500 ms print as 12.345 and 10.
        super(String.format(ResManager.loadKDString("该脚本执行时间异常，执行时间为：%1$s秒，超过默认系统参数配置的最大执行时间：%2$s秒。",
            "TimeoutException_0", "ai-gai-flow", new Object[0]),executeTime/1000.0,  timeout / 1000));
    }
}
