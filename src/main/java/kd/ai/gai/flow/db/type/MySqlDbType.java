/*
 * Describes the MySQL dialect. Column JDBC types become MySQL DDL text, identifiers are
 * lower-cased and quoted with backticks, and the empty-table probe uses LIMIT. The large-query
 * hooks do nothing.
 */
package kd.ai.gai.flow.db.type;

import java.sql.Connection;
import java.sql.Types;
import java.util.Locale;

import kd.ai.gai.flow.db.Column;
import kd.ai.gai.flow.db.DbType;
import kd.ai.gai.flow.db.Table;
import kd.bos.dataentity.resource.ResManager;

public class MySqlDbType implements DbType {

    @Override
    public String getDataType(Column c) {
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
            // All floating types, DOUBLE included, become FLOAT.
            case Types.DOUBLE:
            case Types.REAL:
                return "FLOAT";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "DECIMAL(" + length + "," + c.getScale() + ")";
            case Types.CHAR:
                return "CHAR(" + length + ")";
            case Types.VARCHAR:
            case Types.NVARCHAR:
                // Text up to 4000 characters stays VARCHAR of that length; longer text, e.g.
                // precision 5000, becomes LONGTEXT.
                if (length <= 4000) return "VARCHAR(" + length + ")";
                else return "LONGTEXT";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "LONGTEXT";
            case Types.DATE:
                return "DATE";
            case Types.TIME:
                return "TIME";
            case Types.TIMESTAMP:
                // TIMESTAMP becomes DATETIME, and no fractional-second precision is carried over.
                return "DATETIME";
            case Types.LONGVARBINARY:
                return "longblob";
            case Types.BINARY:
            case Types.VARBINARY:
                // Binary data up to 4000 bytes becomes VARBINARY of that length; anything longer
                // becomes longblob.
                if (length <= 4000) return "VARBINARY(" + length + ")";
                else return "longblob";
            case Types.NCHAR:
                // NCHAR maps to plain CHAR of the same length.
                return "CHAR(" + length + ")";
            case Types.CLOB:
            case Types.NCLOB:
                return "LONGTEXT";
            case Types.BLOB:
                return "longblob";
            case Types.ROWID:
                return "BINARY(16)";// For Oracle: ROWID
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据类型（%s）", "MySqlDbType_0", "ai-gai-flow"), c.getOrginalSqlType()));
        }
    }

    @Override
    public String qualifyTableName(String tableName) {
        // Names are lower-cased with Locale.ENGLISH so the result does not depend on the default
        // locale.
        return tableName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public String qualifyColumnName(String columnName) {
        return columnName.toLowerCase(Locale.ENGLISH);
    }

    @Override
    public char getQuotChar() {
        return '`';
    }

    @Override
    public void setBigQuery(Connection cn) {

    }

    @Override
    public void unsetBigQuery(Connection cn) {

    }

    @Override
    public String emtpyTableTestSQL(Table table) {
        // LIMIT 0,1 skips no rows and returns at most one, which is enough to tell whether the
        // table is empty.
        return "SELECT 1 FROM " + table.getQuotedName() + " LIMIT 0,1";
    }
}
