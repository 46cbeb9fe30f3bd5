/*
 * Maps a column's JDBC type code to SQL Server column type text and supplies the rest of this
 * dialect's DbType behaviour. Table and column names pass through unchanged, the quote character
 * is a double quote, and the big-query hooks do nothing.
 */
package kd.ai.gai.flow.db.type;

import java.sql.Connection;
import java.sql.Types;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;
import kd.bos.dataentity.resource.ResManager;

/**
 * 基于SqlServer数据库。<p>
 * 
 * 长度超过4000的字符或二进制字段分别映射为 TEXT/NTEXT 或 IMAGE 类型。
 * 
 */
public class SqlServerDbType implements DbType {

	@Override
	public String getDataType(Column column) {
		// Precision serves as the character or byte length for string and binary types and as the
		// total digit count for decimal.
		int len = column.getPrecision();
		switch (column.getOrginalSqlType()) {
		case Types.VARCHAR:
			// Only lengths above 4000 switch to the large-object type: precision 4000 gives
			// "VARCHAR(4000)" and 4001 gives "TEXT". The same rule applies to NVARCHAR, BINARY and
			// VARBINARY.
			if (len > 4000) return "TEXT";
			return "VARCHAR(" + len + ")";
		case Types.NVARCHAR:
			if (len > 4000) return "NTEXT";
			return "NVARCHAR(" + len + ")";
		case Types.LONGNVARCHAR:
		case Types.NCLOB:
			return "NTEXT";
		case Types.BIT:
			return "BIT";
		case Types.CHAR:
			return "CHAR(" + len + ")";
		case Types.NCHAR:
			return "NCHAR(" + len + ")";
		case Types.BINARY:
			if (len > 4000) return "IMAGE";
			return "BINARY(" + len + ")";
		case Types.VARBINARY:
			if (len > 4000) return "IMAGE";	
			return "VARBINARY(" + len + ")";
		case Types.ROWID:
			return "BINARY(16)";
		case Types.INTEGER:
			return "int";
		case Types.SMALLINT:
			return "smallint";
		case Types.NUMERIC:
		case Types.DECIMAL:
			// For example, precision 18 and scale 2 give "decimal(18,2)".
			return "decimal(" + len + "," + column.getScale() + ")";
		case Types.BIGINT:
			return "bigint";
		case Types.TINYINT:
			return "tinyint";
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return "FLOAT";
		case Types.TIME:
			return "TIME";
		case Types.DATE:
			return "DATE";
		case Types.TIMESTAMP:
			return "DATETIME";
		case Types.LONGVARCHAR:
		case Types.CLOB:
			return "TEXT";
		case Types.BLOB:
		case Types.LONGVARBINARY:
			return "IMAGE";
		// Any code not listed, such as Types.ARRAY, throws here instead of producing a column
		// type.
		default:
			throw new UnsupportedOperationException(
					String.format(ResManager.loadKDString("不支持数据类型（%s）", "SqlServerDbType_0", "ai-gai-flow", new Object[0]),
							column.getOrginalSqlType()));
		}
	}

	@Override
	public String qualifyTableName(String dbTableName) {
		return dbTableName;
	}

	@Override
	public String qualifyColumnName(String columnName) {
		return columnName;
	}

	@Override
	public char getQuotChar() {
		return '"';
	}

	@Override
	public void setBigQuery(Connection cn) {
		// NOP
	}

	@Override
	public void unsetBigQuery(Connection cn) {
		// NOP
	}

	@Override
	public String emtpyTableTestSQL(Table table) {
		// TOP 1 returns at most one row, so a caller can tell an empty table from a non-empty one
		// by whether any row comes back, without counting.
		return "SELECT TOP 1 1 FROM " + table.getQuotedName();
	}

}
