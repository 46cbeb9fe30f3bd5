/*
 * Defines the work a node performs: compile binds it to a variable scope, invoke runs it for one
 * execution, and onRuntimeInterrupt is an optional hook that does nothing by default.
 */
package kd.ai.gai.flow.flow.core.plugin;

import kd.ai.gai.flow.flow.core.Execution;
import kd.ai.gai.flow.flow.core.VariableScope;
import kd.ai.gai.flow.flow.core.i.model.NodeImpl;
import kd.ai.gai.flow.flow.core.i.runtime.InterruptInfo;

/**
 * 节点执行
 */
public interface Application {

    void compile( VariableScope fv );


    /**
     * 执行节点
     *
     */
    void invoke( Execution ctx );

    default void onRuntimeInterrupt( InterruptInfo info ) {

    }

    Application NOP = new Application() {
        @Override
        public void compile( VariableScope fv ) {
        }

        @Override
        public void invoke( Execution ctx ) {
            if ( ctx.getDefine() instanceof NodeImpl ) {
                NodeImpl node = (NodeImpl) ctx.getDefine();
                // NOP calls asyncCallBack only for a NodeImpl that has a callback and no await;
                // for any other node it returns without acting.
                if ( node.getCallback() != null && node.getAwait() == null ) {
                    ctx.asyncCallBack();
                }
            }
        }

        @Override
        public String toString() {
            return "{NOP}";
        }
    };
}
