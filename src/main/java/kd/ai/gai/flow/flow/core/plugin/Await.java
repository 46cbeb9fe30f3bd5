/*
 * Pairs a wait on a key, bounded by a timeout and yielding an AwaitResult, with a signal that
 * delivers a result or error code for that key.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.i.c.app.AwaitResult;
import kd.bos.exception.ErrorCode;

public interface Await {

    AwaitResult wait( Execution context, String key, long timeout );

    void signal( String key, Object result, ErrorCode cause );

}
