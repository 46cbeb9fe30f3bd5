/*
 * Checks each DbType dialect in four ways: how it maps JDBC column types to DDL text, how it folds
 * table and column names, which quote character it uses, and how its empty-table probe and
 * big-query connection settings behave. The last two run on H2 in that dialect's compatibility
 * mode. A shared array of columns and a shared array of dialects drive both tests, so each
 * expected string lists one entry per column, in array order.
 */
package kd.ai.gai.flow.db.type;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;

class DbTypeTest {

	/**
	 * Column index 0 and the '"' quote are fixed; only the type, size and scale vary.
	 */
	static Column column(int type, int size, int scale) {
		Map<String, Object> m = new HashMap<>();
		m.put("COLUMN_NAME", "c");
		m.put("DATA_TYPE", type);
		m.put("COLUMN_SIZE", size);
		m.put("DECIMAL_DIGITS", scale);
		return new Column(m, 0, '"');
	}

	/**
	 * Order matters, because each entry lines up with one '|'-separated part of the expected
	 * strings in dataTypes.
	 */
	static final Column[] COLUMNS = {column(Types.BIT, 1, 0), column(Types.TINYINT, 3, 0), column(Types.INTEGER, 10, 0),
			column(Types.REAL, 24, 0), column(Types.DECIMAL, 18, 4), column(Types.VARCHAR, 2000, 0),
			column(Types.VARCHAR, 4001, 0), column(Types.NVARCHAR, 30, 0), column(Types.NCHAR, 2, 0),
			column(Types.TIME, 8, 0), column(Types.TIMESTAMP, 29, 9), column(Types.VARBINARY, 16, 0),
			column(Types.BLOB, 0, 0), column(Types.CLOB, 0, 0), column(Types.ROWID, 0, 0)};

	static String map(DbType type) {
		StringBuilder sb = new StringBuilder();
		for (Column c : COLUMNS)
			sb.append(type.getDataType(c)).append('|');
		return sb.toString();
	}

	@Test
	void dataTypes() {
		// A VARCHAR of 2000 keeps its length, while one of 4001 becomes a large-text type in every
		// dialect.
		assertEquals("BIT|TINYINT|INTEGER|FLOAT|DECIMAL(18,4)|VARCHAR(2000)|LONGTEXT|VARCHAR(30)|CHAR(2)|TIME|DATETIME|VARBINARY(16)|longblob|LONGTEXT|BINARY(16)|", map(new MySqlDbType()));
		assertEquals("boolean|smallint|integer|float(53)|NUMERIC(18,4)|varchar(2000)|text|varchar(30)|char(2)|TIME WITHOUT TIME ZONE|TIMESTAMP WITHOUT TIME ZONE|bytea|bytea|TEXT|bytea|", map(new PostgreSqlDbType()));
		assertEquals("VARCHAR2(10)|NUMBER(3)|NUMBER(10)|FLOAT|NUMBER(18,4)|VARCHAR2(2000 char)|CLOB|NVARCHAR2(30)|NCHAR(2)|TIMESTAMP|TIMESTAMP|RAW(16)|BLOB|NCLOB|ROWID|", map(new OracleDbType()));
		assertEquals("BIT|tinyint|int|FLOAT|decimal(18,4)|VARCHAR(2000)|TEXT|NVARCHAR(30)|NCHAR(2)|TIME|DATETIME|VARBINARY(16)|IMAGE|TEXT|BINARY(16)|", map(new SqlServerDbType()));
		assertEquals("BIT|TINYINT|INTEGER|REAL|DECIMAL(18,4)|VARCHAR(2000 char)|TEXT|VARCHAR(30 char)|NCHAR(2)|TIME|TIMESTAMP(6)|BINARY(16)|BLOB|TEXT|VARBINARY(16)|", map(new DmDbType()));
		for (DbType type : TYPES) {
			// Types.ARRAY is 2003, the number the message quotes.
			UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class, () -> type.getDataType(column(Types.ARRAY, 0, 0)));
			assertEquals("不支持数据类型（2003）", e.getMessage());
		}
	}

	/**
	 * Order must match the modes array in namesQuotesAndEmptyTableTest.
	 */
	static final DbType[] TYPES = {new MySqlDbType(), new PostgreSqlDbType(), new OracleDbType(), new SqlServerDbType(), new DmDbType()};

	@Test
	void namesQuotesAndEmptyTableTest() throws Exception {
		String[] modes = {"MySQL", "PostgreSQL", "Oracle", "MSSQLServer", "MSSQLServer"}; // DM shares TOP with SQL Server
		// Only the table name matters to the probe SQL, so the table is given no fields.
		Table t = new Table("T_E", '"', Arrays.asList(), Arrays.asList());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TYPES.length; i++) {
			DbType type = TYPES[i];
			sb.append(type.qualifyTableName("T_User")).append(',').append(type.qualifyColumnName("Col")).append(',').append(type.getQuotChar()).append('|');
			// A URL with no database name opens a fresh private database for each connection, so
			// each dialect starts without T_E.
			try (Connection cn = DriverManager.getConnection("jdbc:h2:mem:;MODE=" + modes[i]); Statement st = cn.createStatement()) {
				st.execute("CREATE TABLE T_E(A INT)");
				try (ResultSet rs = st.executeQuery(type.emtpyTableTestSQL(t))) {
					// On an empty table the probe must return no row.
					assertFalse(rs.next(), type.emtpyTableTestSQL(t));
				}
				st.execute("INSERT INTO T_E VALUES(1),(2)");
				try (ResultSet rs = st.executeQuery(type.emtpyTableTestSQL(t))) {
					// With two rows present the probe must return exactly one row.
					assertTrue(rs.next());
					assertFalse(rs.next());
				}
				type.setBigQuery(cn);
				// As the expected string shows, only the PostgreSQL dialect turns auto-commit off
				// for a big query; unsetBigQuery must turn it back on for every dialect.
				sb.append(cn.getAutoCommit()).append('|');
				type.unsetBigQuery(cn);
				assertTrue(cn.getAutoCommit());
			}
		}
		// Name folding differs: lower case for MySQL, PostgreSQL and DM, upper case for Oracle,
		// and unchanged for SQL Server.
		assertEquals("t_user,col,`|true|t_user,col,\"|false|T_USER,COL,\"|true|T_User,Col,\"|true|t_user,col,\"|true|", sb.toString());

		UserDefineDbType user = new UserDefineDbType();
		assertEquals("t_user", user.qualifyTableName("T_User"));
		assertEquals("'自定义数据库类型'不支持字段类型转换。", assertThrows(UnsupportedOperationException.class, () -> user.getDataType(COLUMNS[0])).getMessage());
		assertEquals("'自定义数据库类型'不支持括号字符", assertThrows(UnsupportedOperationException.class, user::getQuotChar).getMessage());
		assertThrows(UnsupportedOperationException.class, () -> user.emtpyTableTestSQL(t));
	}
}
