/*
 * Describes the Oracle dialect. Column JDBC types become Oracle DDL text, identifiers are
 * upper-cased and quoted with double quotes, and the empty-table probe limits rows with ROWNUM.
 * The large-query hooks do nothing.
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
 * Oracle数据库
 */
public class OracleDbType implements DbType {

    @Override
    public String getDataType(Column c) {
        // NChar/NVarChar2 jdbctype为-15,-9。
        int length = c.getPrecision();
        switch (c.getOrginalSqlType()) {
            // Integer types become NUMBER with enough digits for the type's range; e.g. INTEGER
            // reaches 2147483647 and needs 10 digits, while BIGINT reaches 9223372036854775807, 19
            // digits, and is given 20.
            case Types.TINYINT:
                return "NUMBER(3)";
            case Types.SMALLINT:
                return "NUMBER(5)";
            case Types.INTEGER:
                return "NUMBER(10)";
            case Types.BIGINT:
                return "NUMBER(20)";
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.REAL:
                return "FLOAT";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "NUMBER(" + length + "," + c.getScale() + ")";
            case Types.CHAR:
                return "CHAR(" + length + " char)";
            case Types.VARCHAR:
                // VARCHAR up to 4000 becomes VARCHAR2 sized in characters; longer text, e.g.
                // precision 8000, becomes CLOB.
                if (length <= 4000) return "VARCHAR2(" + length + " char)";
                else return "CLOB";
            case Types.DATE:
                return "DATE";
            // Oracle has no TIME type, so TIME is stored as TIMESTAMP, the same as TIMESTAMP
            // itself.
            case Types.TIME:
                return "TIMESTAMP";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.VARBINARY:
            case Types.BINARY:
                if (length <= 4000) return "RAW(" + length + ")";
                else return "BLOB";
            case Types.NCHAR:
                return "NCHAR(" + length + ")";
            case Types.NVARCHAR:
                // NVARCHAR uses NVARCHAR2 up to 4000 and NCLOB beyond that. All LOB and long
                // character types below also end as NCLOB.
                if (length <= 4000)
                    return "NVARCHAR2(" + length + ")";
                else return "NCLOB";
            case Types.CLOB:
            case Types.NCLOB:
                return "NCLOB";
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "NCLOB";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "BLOB";
            case Types.BIT:
                // BIT is stored as text in VARCHAR2(10).
                return "VARCHAR2(10)";
            case Types.ROWID:
                return "ROWID"; // ROWID JDBC-Types值为-8(OracleTypes.ROWID)
            default:
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("不支持数据类型（%s）", "OracleDbType_0", "ai-gai-flow"), c.getOrginalSqlType()));
        }
    }

    @Override
    public String qualifyTableName(String tableName) {
        // Names are upper-cased with Locale.ENGLISH, independent of the default locale.
        return tableName.toUpperCase(Locale.ENGLISH);
    }

    @Override
    public String qualifyColumnName(String columnName) {
        return columnName.toUpperCase(Locale.ENGLISH);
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
        // ROWNUM <= 1 stops after one row, which is enough to tell whether the table has data.
        return "SELECT 1 FROM " + table.getQuotedName() + " WHERE ROWNUM <= 1";
    }
}
