/*
 * Narrowing rests entirely on D.t, with no blank check of its own; forJson expects the Timestamp
 * that narrow produced.
 */
package kd.ai.gai.flow.dt.i;

import java.sql.Timestamp;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.TimestampUtil;

/**
 * 日期时间类型，内部值是Timestamp（按D.t转换）；JSON中写成“yyyy-MM-dd HH:mm:ss.SSS”文本，保留纳秒。
 */
public final class DateTimeType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return D.t(value);
	}

	@Override
	public Object forJson(Object value) {
		// The cast throws ClassCastException for a value that was not narrowed first.
		return value == null ? null : TimestampUtil.format((Timestamp) value, "yyyy-MM-dd HH:mm:ss.SSS");
	}

	@Override
	public String toString() {
		return "datetime";
	}
}
