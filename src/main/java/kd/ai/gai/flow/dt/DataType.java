/*
 * Contract for narrowing an incoming value and converting it for saving or JSON.
 */
package kd.ai.gai.flow.dt;

public interface DataType {

	public abstract Object narrow(Object value);

	public abstract Object forSave(Object value);

	public abstract Object forJson(Object value);

}
