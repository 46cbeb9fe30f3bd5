/*
 * Pass-through type: narrow, forSave and forJson all return the value they get.
 */
package kd.ai.gai.flow.dt.i;

/**
 * 未知类型：值原样保留。
 */
public final class UnknownType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value;
	}

	@Override
	public String toString() {
		return "unknown";
	}
}
