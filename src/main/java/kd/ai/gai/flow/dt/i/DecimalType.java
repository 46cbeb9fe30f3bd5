/*
 * Narrows values to BigDecimal, and fixes their scale when a non-negative one is given.
 */
package kd.ai.gai.flow.dt.i;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.ai.gai.flow.dt.D;

/**
 * 定点小数类型。精度或小数位为负数时不限制；小数位非负时按四舍五入取到该位数，精度不做检查。
 */
public final class DecimalType extends AbstractSimpleDataType {

	private final int precision;
	private final int scale;

	private DecimalType(int precision, int scale) {
		this.precision = precision;
		this.scale = scale;
	}

	/**
	 * Returns a new instance on every call; instances are not cached.
	 */
	public static DecimalType getType(int precision, int scale) {
		return new DecimalType(precision, scale);
	}

	@Override
	public Object narrow(Object value) {
		if (isBlank(value))
			return null;
		BigDecimal n = D.n(value);
		// Scale 2 turns 1.005 into 1.01 and 2 into 2.00; scale 0 turns -2.5 into -3, because
		// HALF_UP rounds ties away from zero.
		return scale < 0 ? n : n.setScale(scale, RoundingMode.HALF_UP);
	}

	@Override
	public String toString() {
		return "decimal";
	}
}
