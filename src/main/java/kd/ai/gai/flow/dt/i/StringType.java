/*
 * Turns any value into text, then applies the length rule.
 */
package kd.ai.gai.flow.dt.i;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;

/**
 * 字符串类型。长度为0时不限长；超长时，truncate为true则截断，否则拒绝。
 */
public final class StringType extends AbstractSimpleDataType {

	private final int length;
	private final boolean truncate;

	public StringType(int length, boolean truncate) {
		this.length = length;
		this.truncate = truncate;
	}

	/**
	 * null保持为null；BigDecimal取toPlainString，其余取toString。
	 */
	@Override
	public Object narrow(Object value) {
		// Unlike the other simple types there is no blank check here, so blank text stays as it
		// is.
		if (value == null)
			return null;
		// toPlainString avoids exponent form: a BigDecimal printed as 1E+3 by toString becomes
		// 1000.
		String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		if (length <= 0 || s.length() <= length)
			return s;
		if (truncate)
			return s.substring(0, length);
		throw new IllegalArgumentException(String.format(ResManager.loadKDString("字符串长度超过%1$s：%2$s", "StringType_0", "ai-gai-flow", new Object[0]), length, s));
	}

	@Override
	public String toString() {
		return "string";
	}
}
