/*
 * Variable storage for one scope, read by Variable or by numeric address, and linked to its parent
 * and child areas.
 */
package kd.ai.gai.flow.flow.core;

import java.util.List;

/**
 * 数据区：按变量地址保存一个流程实例（或子流程、多实例分支）的变量值。
 */
public interface DataArea {

    String getId();

    FlowRuntime getRuntime();

    Flow getFlow();

    Object getAt(Variable v);

    Object getAt(int address);

    DataArea getParent();

    List<? extends DataArea> getChildren();
}
