/*
 * Scalar type with no bound or option; narrow and the name boolean are all it adds to the base
 * class.
 */
package kd.ai.gai.flow.dt.i;

import kd.ai.gai.flow.dt.D;

/**
 * 布尔类型。null和空白文本为null，其余按D的规则转换。
 */
public final class BooleanType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		if (isBlank(value))
			return null;
		return D.x(value);
	}

	@Override
	public String toString() {
		return "boolean";
	}
}
