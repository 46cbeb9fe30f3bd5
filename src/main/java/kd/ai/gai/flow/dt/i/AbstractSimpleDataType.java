/*
 * Base for scalar data types: subclasses supply narrow and toString, and override forJson when the
 * stored value has no plain JSON form.
 */
package kd.ai.gai.flow.dt.i;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataType;

/**
 * 简单类型的父类：保存和JSON都直接使用内部值。
 */
public abstract class AbstractSimpleDataType implements DataType {

	/**
	 * null和空白文本表示没有值，非字符串类型把它转换为null。
	 */
	protected static boolean isBlank(Object value) {
		// For example, the number 0 is not blank; only null and text that D.s reduces to null are
		// blank.
		return value == null || value instanceof CharSequence && D.s(value) == null;
	}

	@Override
	public Object forSave(Object value) {
		return value;
	}

	@Override
	public Object forJson(Object value) {
		return value;
	}

}
