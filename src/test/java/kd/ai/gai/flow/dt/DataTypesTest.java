/*
 * Checks the DataTypes catalogue. narrow() converts raw values to a type's Java form, and
 * forJson() and forSave() produce its output forms. List types narrow each element and save the
 * whole list as prefixed JSON text, which narrow() reads back.
 */
package kd.ai.gai.flow.dt;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.dt.i.DecimalType;
import kd.ai.gai.flow.dt.i.StringType;

class DataTypesTest {

	@Test
	void simpleTypes() {
		assertEquals(12, DataTypes.get("int").narrow("12"));
		assertEquals(12L, DataTypes.get("long").narrow(12));
		assertEquals(1.5, DataTypes.get("double").narrow("1.5"));
		assertEquals(true, DataTypes.get("boolean").narrow("yes"));
		// With scale 2 the value is rounded, 2.499 to 2.50; the unscaled decimal below keeps all
		// three places.
		assertEquals(new BigDecimal("2.50"), DecimalType.getType(10, 2).narrow("2.499"));
		assertEquals(new BigDecimal("2.499"), DataTypes.get("decimal").narrow("2.499"));
		assertEquals("1000", DataTypes.get("string").narrow(new BigDecimal("1E+3")));
		// The second argument chooses between cutting an over-long string to length and refusing
		// it.
		assertEquals("ab", new StringType(2, true).narrow("abc"));
		assertThrows(IllegalArgumentException.class, () -> new StringType(2, false).narrow("abc"));
		assertThrows(IllegalArgumentException.class, () -> DataTypes.get("string2").narrow(true));
		Object o = new Object();
		// The name "String" yields a type that passes any value through unchanged and prints as
		// "unknown".
		assertSame(o, DataTypes.get("String").narrow(o));
		assertEquals("unknown", DataTypes.get("String").toString());
		assertEquals("integer", DataTypes.get("int").toString());
		assertNull(DataTypes.INTEGER.narrow(null));
		assertEquals(7, DataTypes.INTEGER.forSave(7));
	}

	@Test
	void timesAndBinary() {
		// All seven fractional digits survive both narrowing and the JSON form.
		Timestamp ts = (Timestamp) DataTypes.DATETIME.narrow("2020-06-03 12:04:03.1234567");
		assertEquals("2020-06-03 12:04:03.1234567", DataTypes.DATETIME.forJson(ts));
		assertEquals("2020-06-03", DataTypes.DATE.forJson(DataTypes.DATE.narrow(ts)));
		// Narrowing to date drops the time part.
		assertEquals(java.sql.Date.valueOf("2020-06-03"), DataTypes.get("date").narrow("2020-06-03 23:59"));
		assertEquals(Time.valueOf("12:04:03"), DataTypes.get("time").narrow("12:04:03"));
		assertEquals("12:04:03", DataTypes.TIME.forJson(DataTypes.TIME.narrow(ts)));
		// Hex text becomes bytes: "0a" is 10, and "ff" is -1 as a signed byte.
		byte[] bytes = (byte[]) DataTypes.BINARY.narrow("0aff");
		assertArrayEquals(new byte[] { 10, -1 }, bytes);
		assertEquals("0aff", DataTypes.BINARY.forJson(bytes));
		// A random UUID gives exactly 16 bytes, and 17 bytes are refused.
		assertEquals(16, ((byte[]) DataTypes.BINARY16.narrow(java.util.UUID.randomUUID())).length);
		assertThrows(IllegalArgumentException.class, () -> DataTypes.BINARY16.narrow(new byte[17]));
	}

	@Test
	void listType() {
		CollectionDataType list = DataTypes.listType(DataTypes.INTEGER);
		assertEquals("List(integer)", list.toString());
		// Each element is narrowed on its own, mixed strings and numbers alike.
		Object inner = list.narrow(Arrays.asList("1", 2, "3"));
		assertEquals(List.of(1, 2, 3), inner);
		String saved = (String) list.forSave(inner);
		// The saved form is "json:" followed by the JSON array, and narrow() accepts it back.
		assertEquals("json:[1,2,3]", saved);
		assertEquals(inner, list.narrow(saved));
		// A lone scalar becomes a one-element list, and blank text becomes an empty list.
		assertEquals(List.of(5), list.narrow("5"));
		assertEquals(List.of(), list.narrow(" "));
		CollectionDataType times = DataTypes.listType(DataTypes.DATETIME);
		Object t = times.narrow(new Object[] { "2020-06-03 12:04" });
		assertEquals(t, times.narrow(times.forSave(t)));
		// In JSON, list timestamps are written with millisecond precision.
		assertEquals(List.of("2020-06-03 12:04:00.000"), times.forJson(t));
		// A list of lists is refused.
		assertThrows(UnsupportedOperationException.class, () -> DataTypes.listType(list));
		CollectionDataType bins = DataTypes.listType(DataTypes.BINARY);
		Object saved2 = bins.forSave(bins.narrow(List.of(new byte[] { 0x0a, (byte) 0xff }, new byte[] { 1, 2, 3 })));
		// Binary elements are saved as hex strings inside the JSON array.
		assertEquals("json:[\"0aff\",\"010203\"]", saved2);
		List<?> back = (List<?>) bins.narrow(saved2);
		assertArrayEquals(new byte[] { 0x0a, (byte) 0xff }, (byte[]) back.get(0));
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) back.get(1));
	}
}
