/*
 * Keeps only the clock time of a value, taken from D.t's Timestamp through LocalDateTime and then
 * LocalTime.
 */
package kd.ai.gai.flow.dt.i;

import java.sql.Time;
import java.sql.Timestamp;
import java.util.Date;

import kd.ai.gai.flow.dt.D;

/**
 * 时间类型，内部值是java.sql.Time（精确到秒）；JSON中写成“HH:mm:ss”文本。
 */
public final class TimeType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		// Time.valueOf(LocalTime) keeps hours, minutes and seconds and sets a fixed date part, so
		// values from different days with the same second compare equal.
		return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
	}

	@Override
	public Object forJson(Object value) {
		return value == null ? null : D.format((Date) value, "HH:mm:ss");
	}

	@Override
	public String toString() {
		return "time";
	}
}
