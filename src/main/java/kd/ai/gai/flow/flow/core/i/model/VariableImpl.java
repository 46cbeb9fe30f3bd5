/*
 * A flow variable with a name, a type and a fixed address that data areas use as the index of its
 * value. Name lookups are passed to the owning scope. An optional counter variable links a list
 * variable to the per-instance index that Output uses when merging multi-instance results.
 */
package kd.ai.gai.flow.flow.core.i.model;

import java.util.Map;

import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.flow.core.Variable;

/**
 * 流程变量。地址是它在流程变量表中的位置，数据区按地址保存值。
 * 变量有指令时，设置它的值会触发一次事件执行；在事件执行中按变量所属的作用域查找名称。
 * 构建器不给变量初始值，也不把变量设为不保存（transient）的。
 */
public class VariableImpl extends AbstractExecutable implements Variable {

    private final AbstractVariableScope owner;
    private final String name;
    private final int address;
    private DataType type;
    private VariableImpl counter;

    VariableImpl(FlowImpl flow, AbstractVariableScope owner, String id, String name, String title, DataType type) {
        super(flow, id, title);
        this.owner = owner;
        this.name = name;
        this.type = type;
        // The address is the flow's current variable count minus one, the last slot of the table;
        // a count of 5 gives address 4. The flow must already count this variable when the
        // constructor runs.
        this.address = flow.variableCount() - 1;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }

    public int getAddress() {
        return address;
    }

    public Object getInitValue() {
        return null;
    }

    public boolean isTransient() {
        return false;
    }

    /**
     * 登记计数变量：多实例的每个实例在自己的数据区中以计数变量保存序号，
     * 输出时本变量（列表）在这个序号上取得该实例的值（见 {@link Output}）。
     */
    public void register(VariableImpl counter) {
        this.counter = counter;
    }

    public VariableImpl getCounter() {
        return counter;
    }

    @Override
    public VariableImpl findVariable(String name) {
        return owner.findVariable(name);
    }

    @Override
    public Map<String, VariableImpl> getAvailableVariables() {
        return owner.getAvailableVariables();
    }

    @Override
    public QueueMode getQueueMode() {
        return QueueMode.FIRST;
    }

    @Override
    void compile() {
    }
}
