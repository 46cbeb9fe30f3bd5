/*
 * Narrows values to Double through D.d, after the base class's shared blank check.
 */
package kd.ai.gai.flow.dt.i;

import kd.ai.gai.flow.dt.D;

/**
 * 双精度浮点类型。null和空白文本为null，其余按D的规则转换。
 */
public final class DoubleType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		if (isBlank(value))
			return null;
		return D.d(value);
	}

	@Override
	public String toString() {
		return "double";
	}
}
