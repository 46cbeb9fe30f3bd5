/*
 * Keeps the position a paused flow run can resume from: the runtime, node executor and node it
 * belongs to, plus callback details. Those details give the pause kind as one of the CallBackType
 * strings, an id and a host. The package-private constructor creates a new point with a freshly
 * generated id. fastjson uses the private annotated constructor to rebuild a point from JSON,
 * keeping the stored id. The outer fields are final, so a point does not change once built, while
 * its CallBackInfo can still be changed through setters.
 */
package kd.ai.gai.flow.flow.core.i.runtime;

import com.alibaba.fastjson.annotation.JSONCreator;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.Serializable;
import java.util.UUID;

/**
 * 恢复点
 */
public class ResumePoint implements Serializable {

    /**
     * Mutable holder for how the run paused. Code in this package creates it empty and fills it
     * through setters, and fastjson builds it through the annotated constructor.
     */
    public static class CallBackInfo implements Serializable {

        /**
         * String constants for callBackType; the private constructor stops instances being made.
         */
        public static class CallBackType {

            public static final String AWAIT = "Await";

            public static final String SUSPEND = "Suspend";

            public static final String INTERRUPT = "Interrupt";

            private CallBackType() {

            }
        }

        private String callBackType; // 中断或挂起 @CallBackType
        private String callBackId;   // 中断ID或挂起ID
        private String callBackHost;

        public String getCallBackId() {
            return callBackId;
        }

        public void setCallBackId( String callBackId ) {
            this.callBackId = callBackId;
        }

        public String getCallBackType() {
            return callBackType;
        }

        public void setCallBackType( String callBackType ) {
            this.callBackType = callBackType;
        }

        public String getCallBackHost() {
            return callBackHost;
        }

        public void setCallBackHost( String callBackHost ) {
            this.callBackHost = callBackHost;
        }

        CallBackInfo() {}

        @JSONCreator
        private CallBackInfo(
                              @JSONField( name = "callBackType" ) String callBackType,
                              @JSONField( name = "callBackId" ) String callBackId,
                              @JSONField( name = "callBackHost" ) String callBackHost ) {
            this.callBackType = callBackType;
            this.callBackId = callBackId;
            this.callBackHost = callBackHost;
        }
    }


    private final String id;          // 恢复点ID
    private final String runtimeId;   // 所属运行时
    private final String executionId; // 所属节点执行器
    private final String nodeId;      // 所属节点ID
    private final CallBackInfo callBackInfo;

    ResumePoint( String runtimeId, String executionId, String nodeId, CallBackInfo callBackInfo ) {
        // A random UUID with its four hyphens removed, turning the 36-character form into 32 hex
        // characters.
        this.id = UUID.randomUUID().toString().replace( "-", "" );
        this.runtimeId = runtimeId;
        this.executionId = executionId;
        this.nodeId = nodeId;
        this.callBackInfo = callBackInfo;
    }

    /**
     * Restores the serialized id instead of generating a new one, so a point keeps its identity
     * across a JSON round trip.
     */
    @JSONCreator
    private ResumePoint(
                         @JSONField( name = "id" ) String id,
                         @JSONField( name = "runtimeId" ) String runtimeId,
                         @JSONField( name = "executionId" ) String executionId,
                         @JSONField( name = "nodeId" ) String nodeId,
                         @JSONField( name = "callBackInfo" ) CallBackInfo callBackInfo ) {
        this.id = id;
        this.runtimeId = runtimeId;
        this.executionId = executionId;
        this.nodeId = nodeId;
        this.callBackInfo = callBackInfo;
    }

    public String getRuntimeId() {
        return runtimeId;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getId() {
        return id;
    }

    public CallBackInfo getCallBackInfo() {
        return callBackInfo;
    }


}
