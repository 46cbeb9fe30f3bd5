/*
 * End-of-branch failure gate that stops an asynchronous branch before its failure is handed to the
 * parent.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

/**
 * 异步分支终点的失败处理（标签 26000001，在 26000000 之后、把失败交给父执行之前）：
 * 在异步分支中停在这里，错误留在分支的运行时上，由主线程的 {@link AsyncEnd} 报告。
 */
public class DisableErrorTransferOnAsyncEnd extends Command {

    DisableErrorTransferOnAsyncEnd() {
        super(26000001);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        // Returning 0 stops the branch here, so the 26000002 transfer-error command never runs for
        // it. Returning 1 lets a non-async execution go on to that transfer.
        return AsyncUtil.isAsync(e) ? 0 : 1;
    }
}
