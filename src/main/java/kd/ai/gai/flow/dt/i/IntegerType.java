/*
 * Narrows values to Integer through D.i, after the base class's shared blank check.
 */
package kd.ai.gai.flow.dt.i;

import kd.ai.gai.flow.dt.D;

/**
 * 整数类型。null和空白文本为null，其余按D的规则转换。
 */
public final class IntegerType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		if (isBlank(value))
			return null;
		return D.i(value);
	}

	@Override
	public String toString() {
		return "integer";
	}
}
