/*
 * Declares a receiver that compiles against a variable scope and then injects an incoming signal
 * into an execution, reporting success as a boolean. onFailed is an optional hook for a failed
 * signal and does nothing by default.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.bos.exception.ErrorCode;

/**
 * 接收异步回调的信号，注入给定的变量作用域
 */
public interface Callback {

    void compile( VariableScope fv );

    boolean inject( Execution ctx, Object signal );

    default void onFailed( Execution ctx, Object signal, ErrorCode errorCode ) {

    }

    Callback NOP = new Callback() {
        @Override
        public void compile( VariableScope fv ) {
        }

        @Override
        public boolean inject( Execution ctx, Object signal ) {
            // Accepts every signal and changes nothing in the execution.
            return true;
        }

        @Override
        public String toString() {
            return "{NOP}";
        }
    };

}
