/*
 * Checks that Table reads column and key metadata, either from a live in-memory H2 database or
 * from supplied metadata maps. It also checks that Table builds INSERT, UPDATE, SELECT and ORDER
 * BY text that H2 then runs. All tests share one static connection opened before any test, so the
 * tables created there and the rows that generateAndRunSql inserts last for the whole class.
 */
package kd.ai.gai.flow.db;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.dt.DataTypes;
import kd.ai.gai.flow.except.IscBizException;

class TableTest {

	/**
	 * Shared by every test and by the update and query helpers; it is closed only after all tests
	 * have run.
	 */
	static Connection cn;

	@BeforeAll
	static void open() throws Exception {
		// A named in-memory database lasts only while this connection stays open.
		cn = DriverManager.getConnection("jdbc:h2:mem:table");
		try (Statement st = cn.createStatement()) {
			st.execute("CREATE TABLE T_USER(USER_ID INT PRIMARY KEY, NAME VARCHAR(20), AMOUNT DECIMAL(10,2), BORN TIMESTAMP)");
			st.execute("COMMENT ON TABLE T_USER IS '用户'");
			st.execute("CREATE TABLE TXLINK(ZZZ INT)"); // matched by the pattern T_LINK
			st.execute("CREATE TABLE T_LINK(A INT, B INT, NOTE VARCHAR(10), PRIMARY KEY(A, B))");
		}
	}

	@AfterAll
	static void close() throws Exception {
		cn.close();
	}

	/**
	 * Lists the fields in order as lower-case names with '*' after each primary key, for example
	 * "user_id* name amount born".
	 */
	static String names(Schema s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.getFieldCount(); i++)
			sb.append(s.getField(i).getName()).append(s.getField(i).isPrimaryKey() ? "*" : "").append(' ');
		return sb.toString().trim();
	}

	@Test
	void loadFromDatabase() {
		Table t = new Table(cn, "T_USER", '"');
		assertEquals("user_id* name amount born", names(t));
		// With a single primary key, "id" resolves to that same field object.
		assertSame(t.getField("user_id"), t.getField("id"));
		assertEquals("user_id", t.getPrimaryKeyName());
		assertEquals(1, t.getPrimaryKeys().size());
		assertEquals("用户", t.getRemark());
		// The binding is the database column name wrapped in the quote character passed to the
		// constructor.
		assertEquals("\"AMOUNT\"", t.getField("amount").getBinding());
		assertSame(DataTypes.DECIMAL, t.getField("amount").getDataType());
		assertSame(DataTypes.DATETIME, t.getField("born").getDataType());
		assertEquals(10, t.getField("amount").getPrecision());
		assertEquals(2, t.getField("amount").getScale());

		Table link = new Table(cn, "t_link", '"');
		assertEquals("a* b* note", names(link));
		// A composite key leaves getPrimaryKey null and gives no "id" alias, while getPrimaryKeys
		// still lists both columns.
		assertNull(link.getPrimaryKey());
		assertEquals(2, link.getPrimaryKeys().size());
		assertFalse(link.hasField("id"));

		FieldsNotFoundException e = assertThrows(FieldsNotFoundException.class, () -> new Table(cn, "NOPE", '"'));
		assertEquals("数据表'NOPE'的字段信息不存在！", e.getMessage());
		IscBizException e2 = assertThrows(IscBizException.class, () -> t.getField("nope"));
		assertEquals("字段（nope）在数据表（T_USER）中不存在！", e2.getMessage());
	}

	/**
	 * Mimics one row of JDBC column metadata that carries only a name, a type and a size.
	 */
	static Map<String, Object> field(String name, int type, int size) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("COLUMN_NAME", name);
		m.put("DATA_TYPE", type);
		m.put("COLUMN_SIZE", size);
		return m;
	}

	@Test
	void buildFromFieldMaps() {
		List<Map<String, Object>> fields = Arrays.asList(field("Code", Types.VARCHAR, 10),
				field("NAME", Types.NVARCHAR, 20), field("code", Types.INTEGER, 0), field("Qty", Types.BIGINT, 0));
		// "Code" and "code" collide without regard to case; the first one is kept, as its binding
		// `Code` shows, and key names also match regardless of case.
		Table t = new Table("1t", '`', fields, Arrays.asList("CODE", "qty"));
		assertEquals("code* name qty*", names(t));
		assertEquals(2, t.getIndex("qty"));
		assertEquals("`Code`", t.getField("code").getBinding());
		assertEquals(Types.VARCHAR, t.getField("name").getSqlType());
		// NVARCHAR is reported as VARCHAR, while the declared type stays available.
		assertEquals(Types.NVARCHAR, t.getField("name").getOrginalSqlType());
		assertSame(DataTypes.LONG, t.getField("qty").getDataType());
		// The name "1t" comes back quoted, while "t2" below stays bare.
		assertEquals("`1t`", t.getQuotedName());
		assertNull(t.getPrimaryKey());
		assertEquals(2, t.getPrimaryKeys().size());
		// Listing "qty" twice still yields a single primary key, so getPrimaryKeyName answers.
		Table t2 = new Table("t2", '"', fields, Arrays.asList("qty", "qty"));
		assertEquals("qty", t2.getPrimaryKeyName());
		assertEquals("t2", t2.getQuotedName());
	}

	/**
	 * Binds values by position with explicit SQL types, letting the driver convert strings such as
	 * "12.5" to the column's type.
	 */
	static int update(String sql, List<Object> values, List<Integer> types) throws Exception {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < values.size(); i++)
				ps.setObject(i + 1, values.get(i), types.get(i));
			return ps.executeUpdate();
		}
	}

	/**
	 * Flattens a result set, with ',' between columns and ';' after each row.
	 */
	static String query(String sql) throws Exception {
		StringBuilder sb = new StringBuilder();
		try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next())
				for (int i = 1; i <= n; i++)
					sb.append(rs.getObject(i)).append(i < n ? "," : ";");
		}
		return sb.toString();
	}

	@Test
	void generateAndRunSql() throws Exception {
		Table t = new Table(cn, "T_USER", '"');
		for (int id = 1; id <= 2; id++) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put("id", id);
			row.put("name", "n" + id);
			row.put("amount", "12.5");
			row.put("born", "2024-01-02 03:04:05");
			// Keys that are not fields, such as "extra", are left out of the statement, and "id"
			// becomes USER_ID.
			row.put("extra", "ignored");
			List<Object> values = new ArrayList<>();
			List<Integer> types = new ArrayList<>();
			StringBuilder sql = t.prepareInsertSql(row, values, types);
			assertEquals("INSERT INTO T_USER(\"USER_ID\",\"NAME\",\"AMOUNT\",\"BORN\")VALUES(?,?,?,?)", sql.toString());
			assertEquals(Arrays.asList(Types.INTEGER, Types.VARCHAR, Types.DECIMAL, Types.TIMESTAMP), types);
			assertEquals(1, update(sql.toString(), values, types));
		}
		Map<String, Object> change = new LinkedHashMap<>();
		change.put("amount", new BigDecimal("7"));
		change.put("name", null);
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		// Columns follow the map's insertion order, and a null value still gets a placeholder.
		StringBuilder sql = t.prepareUpdateSql(change, values, types);
		assertEquals("UPDATE T_USER set \"AMOUNT\"= ?,\"NAME\"= ?", sql.toString());
		// The WHERE value is appended after the SET values, matching the placeholder order of the
		// final statement.
		values.add(2);
		types.add(Types.INTEGER);
		assertEquals(1, update(sql + " WHERE \"USER_ID\" = ?", values, types));

		// Returns the column list and the FROM clause without the SELECT keyword; the query call
		// adds that keyword.
		StringBuilder select = t.generateSelect(new String[] {"id", "name", "amount", "born"});
		t.generateOrderBy(select, "amount,user_id desc");
		assertEquals("\"USER_ID\", \"NAME\", \"AMOUNT\", \"BORN\" FROM T_USER\r\n ORDER BY \"AMOUNT\", \"USER_ID\" desc", select.toString());
		// Row 2 comes first because its amount, 7.00, is below 12.50.
		assertEquals("2,null,7.00,2024-01-02 03:04:05.0;1,n1,12.50,2024-01-02 03:04:05.0;", query("SELECT " + select));
		assertEquals("2;", query("SELECT " + t.generateSelect(new String[] {"count(*) AS n"})));

		assertThrows(IscBizException.class, () -> t.generateSelect(new String[] {"nope"}));
		// An expression with nothing before AS is refused, just like an unknown name.
		assertThrows(IscBizException.class, () -> t.generateSelect(new String[] {" AS x"}));
		assertThrows(IscBizException.class, () -> t.generateOrderBy(new StringBuilder(), "name,nope desc"));
	}
}
