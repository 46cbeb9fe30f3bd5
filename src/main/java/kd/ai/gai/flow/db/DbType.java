/*
 * Each database kind implements this once; callers ask it for DDL type names, qualified table and
 * column names, the quote character, per-connection settings around big queries, and the
 * empty-table probe.
 */
package kd.ai.gai.flow.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * 数据库方言：字段类型、名称大小写、引号字符及大结果集查询设置。
 */
public interface DbType {

    /**
     * The column type in this dialect's DDL, from Column.getOrginalSqlType(); unknown JDBC types
     * throw UnsupportedOperationException.
     */
    String getDataType(Column c);

    String qualifyTableName(String tableName);

    String qualifyColumnName(String columnName);

    char getQuotChar();

    void setBigQuery(Connection cn) throws SQLException;

    void unsetBigQuery(Connection cn) throws SQLException;

    /**
     * A query that returns a row only when the table has data.
     */
    String emtpyTableTestSQL(Table table);
}
