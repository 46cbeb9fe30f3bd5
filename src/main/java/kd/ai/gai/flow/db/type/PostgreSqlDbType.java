/*
 * Describes the PostgreSQL dialect. Column JDBC types become PostgreSQL DDL text, identifiers are
 * lower-cased and double-quoted, and the empty-table probe uses LIMIT. Unlike the other dialects
 * in this package, its large-query hooks switch auto-commit off and back on.
 */
package kd.ai.gai.flow.db.type;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Locale;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;
import kd.bos.dataentity.resource.ResManager;

public class PostgreSqlDbType implements DbType {

    @Override
    public String getDataType(Column c) {
        int length = c.getPrecision();
        switch (c.getOrginalSqlType()) {
            // BIT becomes boolean, and TINYINT widens to smallint because PostgreSQL has no
            // one-byte integer.
            case Types.BIT:
                return "boolean";
            case Types.TINYINT:
            case Types.SMALLINT: // 双字节
                return "smallint";
            case Types.INTEGER:// 四字节
                return "integer";
            case Types.BIGINT: // 八字节
                return "bigint";
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                // float(53) is double precision, so FLOAT, DOUBLE and REAL all get 8-byte storage.
                return "float(53)";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "NUMERIC(" + length + "," + c.getScale() + ")";
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGNVARCHAR:
                return "TEXT";
            case Types.CHAR:
            case Types.NCHAR:
                return "char(" + length + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // Text up to 4000 characters stays varchar of that length; longer text, e.g.
                // precision 6000, becomes text.
                if (length <= 4000)
                    return "varchar(" + length + ")";
                else return "text";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME WITHOUT TIME ZONE";
            case Types.TIMESTAMP:
                return "TIMESTAMP WITHOUT TIME ZONE";
            case Types.BINARY:
                // All binary kinds, ROWID included, become bytea, which carries no length.
                return "bytea";
            case Types.VARBINARY:
                return "bytea";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "bytea";
            case Types.ROWID:
                return "bytea";
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据类型（%s）", "PostgreSqlDbType_0", "ai-gai-flow"), c.getOrginalSqlType()));
        }
    }

    @Override
    public String qualifyTableName(String tableName) {
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String qualifyColumnName(String columnName) {
        return columnName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public char getQuotChar() {
        return '"';
    }

    @Override
    public void setBigQuery(Connection cn) throws SQLException { // 设置Large Result集
        // The PostgreSQL JDBC driver streams rows by fetch size only when auto-commit is off, so
        // this lets large results arrive in batches. Pair it with unsetBigQuery to restore
        // auto-commit.
        cn.setAutoCommit(false);
    }

    @Override
    public void unsetBigQuery(Connection cn) throws SQLException {
        cn.setAutoCommit(true);
    }

    @Override
    public String emtpyTableTestSQL(Table table) {
        // LIMIT 1 OFFSET 0 returns at most the first row.
        return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 1 OFFSET 0";
    }
}
