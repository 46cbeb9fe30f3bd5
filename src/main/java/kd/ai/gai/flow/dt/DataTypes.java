/*
 * Holds shared singleton DataType instances and resolves type names to them. Unrecognised names,
 * including null, map to UNKNOWN instead of failing.
 */
package kd.ai.gai.flow.dt;

import kd.ai.gai.flow.dt.i.BinaryType;
import kd.ai.gai.flow.dt.i.BooleanType;
import kd.ai.gai.flow.dt.i.DateTimeType;
import kd.ai.gai.flow.dt.i.DateType;
import kd.ai.gai.flow.dt.i.DecimalType;
import kd.ai.gai.flow.dt.i.DoubleType;
import kd.ai.gai.flow.dt.i.IntegerType;
import kd.ai.gai.flow.dt.i.LongType;
import kd.ai.gai.flow.dt.i.StringType;
import kd.ai.gai.flow.dt.i.StringType2;
import kd.ai.gai.flow.dt.i.TimeType;
import kd.ai.gai.flow.dt.i.UnknownType;

public final class DataTypes {

	public final static DataType BOOLEAN = new BooleanType();
	public final static DataType INTEGER = new IntegerType();
	public final static DataType LONG = new LongType();
	public final static DataType BINARY = new BinaryType(0);
	public final static DataType BINARY16 = new BinaryType(16);
	public final static DataType DATETIME = new DateTimeType();
	public final static DataType DATE = new DateType();
	public final static DataType TIME = new TimeType();
	public final static DataType DECIMAL = DecimalType.getType(-1, -1);
	public final static DataType STRING = new StringType(0, true);
	public final static DataType STRING2 = new StringType2();
	public final static DataType UNKNOWN = new UnknownType();
	public final static DataType DOUBLE = new DoubleType();
	public final static CollectionDataType listType(DataType elementType) {
		// Each call builds a new ListType. A collection element type throws
		// UnsupportedOperationException from the base constructor.
		return new ListType(elementType);
	}

	public final static DataType get(String type) {
		// Matching is case-sensitive. "int" and "integer" both give INTEGER, only the upper-case
		// "ENUM" maps to STRING, and "String" falls through to UNKNOWN.
		if ("string".equals(type)) return STRING;
		if ("integer".equals(type)) return INTEGER;
		if ("int".equals(type)) return INTEGER;
		if ("decimal".equals(type)) return DECIMAL;
		if ("datetime".equals(type)) return DATETIME;
		if ("boolean".equals(type)) return BOOLEAN;
		if ("date".equals(type)) return DATE;
		if ("time".equals(type)) return TIME;
		if ("long".equals(type)) return LONG;
		if ("ENUM".equals(type)) return STRING;
		if ("string2".equals(type)) return STRING2;
		if ("double".equals(type)) return DOUBLE;
		return UNKNOWN;
	}

}
