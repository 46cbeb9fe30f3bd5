/*
 * Keeps only the calendar day of a value: narrow goes through D.t to a Timestamp, then to
 * LocalDateTime, then to LocalDate.
 */
package kd.ai.gai.flow.dt.i;

import java.sql.Timestamp;
import java.util.Date;

import kd.ai.gai.flow.dt.D;

/**
 * 日期类型，内部值是java.sql.Date（去掉时间部分）；JSON中写成“yyyy-MM-dd”文本。
 */
public final class DateType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		// toLocalDateTime reads the Timestamp's fields in the JVM default time zone, so the day
		// kept is the local day.
		return t == null ? null : java.sql.Date.valueOf(t.toLocalDateTime().toLocalDate());
	}

	@Override
	public Object forJson(Object value) {
		return value == null ? null : D.format((Date) value, "yyyy-MM-dd");
	}

	@Override
	public String toString() {
		return "date";
	}
}
