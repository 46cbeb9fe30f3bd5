/*
 * Describes the DM database dialect. It maps a column's JDBC type code to DM DDL text, folds table
 * and column names to lower case, quotes with double quotes and probes for rows with SELECT TOP 1.
 * The large-query setup and teardown hooks do nothing here.
 */
package kd.ai.gai.flow.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;
import kd.bos.dataentity.resource.ResManager;

/**
 * 达梦数据库
 */
public class DmDbType implements DbType {
    /**
     * Length comes from the column's precision and scale from its scale. A type code without a
     * case throws UnsupportedOperationException naming that code.
     */
    @Override
    public String getDataType(Column c) {
        int scale = c.getScale();
        int length = c.getPrecision();
        switch (c.getOrginalSqlType()) {
            case Types.BIT:
                return "BIT";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.BIGINT:
                return "BIGINT";
            case Types.FLOAT:
                return "FLOAT";
            case Types.REAL:
                return "REAL";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DECIMAL(" + length + "," + scale + ")";
            case Types.CHAR:
                return "CHAR(" + length + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // Up to 2000 characters use VARCHAR with character-length semantics; longer text
                // becomes TEXT, e.g. precision 3000 gives TEXT.
                if (length <= 2000)
                    return "VARCHAR(" + length + " char)";
                return "TEXT";
            case Types.LONGVARCHAR:
                return "TEXT";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                // Fractional-second precision is capped at 6: scale 9 gives TIMESTAMP(6), and
                // scale 3 gives TIMESTAMP(3).
                return "TIMESTAMP(" + Math.min(6, scale) + ")";
            case Types.BINARY:
                if (length <= 2000)
                    return "BINARY(" + length + ")";
                return "BLOB";
            case Types.VARBINARY:
                // Like BINARY, VARBINARY maps to fixed BINARY of the same length up to 2000 bytes,
                // and to BLOB beyond that.
                if (length <= 2000)
                    return "BINARY(" + length + ")";
                return "BLOB";
            case Types.LONGVARBINARY: // blob
            case Types.BLOB:
                return "BLOB";
            case Types.CLOB:
                return "TEXT";
            case Types.NCHAR:
                return "NCHAR(" + length + ")";
            case Types.LONGNVARCHAR:
            case Types.NCLOB:
                return "TEXT";
            case Types.ROWID:
                return "VARBINARY(16)";
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据类型（%s）", "DmDbType_0", "ai-gai-flow"), c.getOrginalSqlType()));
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
    public void setBigQuery(Connection cn) {

    }

    @Override
    public void unsetBigQuery(Connection cn) {

    }

    @Override
    public String emtpyTableTestSQL(Table table) {
        // Returns at most one row, so a non-empty result shows the table has data.
        return "SELECT TOP 1 1 AS X FROM " + table.getQuotedName();
    }
}
