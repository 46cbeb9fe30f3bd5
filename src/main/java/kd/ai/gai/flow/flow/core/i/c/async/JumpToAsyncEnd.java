/*
 * Returns 1 on an async runtime with no "async_threads" property, and otherwise 19500000, the
 * number AsyncEnd is registered under.
 */
package kd.ai.gai.flow.flow.core.i.c.async;

import kd.ai.gai.flow.flow.core.i.c.Command;
import kd.ai.gai.flow.flow.core.i.runtime.ExecutionImpl;

class JumpToAsyncEnd extends Command {
    JumpToAsyncEnd() {
        super(99);
    }

    @Override
    public int invoke(ExecutionImpl e) {
        if (AsyncUtil.isAsync(e) && !e.contains("async_threads")) return 1;
        return 19500000;
    }
}
