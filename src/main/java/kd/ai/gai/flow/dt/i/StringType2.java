/*
 * Converts assigned values to String for the "string" data type, accepting null, character
 * sequences and numbers, and rejecting anything else with a localized message.
 */
package kd.ai.gai.flow.dt.i;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字符串类型。
 */
public final class StringType2 extends AbstractSimpleDataType {
	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Number)
			return value.toString();
		// The message takes the value's class name, then the value.
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("数据类型是“%1$s”，不能作为字符串类型赋值。数据是：%2$s", "StringType2_0", "ai-gai-flow", new Object[0]), value.getClass().getName(), value));
	}

	@Override
	public String toString() {
		return "string";
	}
}
