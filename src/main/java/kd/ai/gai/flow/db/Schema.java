/*
 * Read-only view of a structure's columns, addressed by position or by name, with the quoted name
 * and the primary key name for building SQL.
 */
package kd.ai.gai.flow.db;

/**
 * 数据结构定义：按名称或序号访问字段。
 */
public interface Schema {

    String getName();

    /**
     * Quoted only where the name needs it, see Table.getQuotedName.
     */
    String getQuotedName();

    int getFieldCount();

    Column getField(int index);

    /**
     * Throws when the column does not exist.
     */
    Column getField(String column);

    /**
     * Null when the column does not exist.
     */
    Column findField(String column);

    int getIndex(String name);

    boolean hasField(String name);

    String getPrimaryKeyName();
}
