/*
 * Describes one database table as an ordered array of Column objects plus a map from name to
 * column, built either from JDBC DatabaseMetaData or from a caller-supplied list of field maps,
 * and uses that description to build SQL fragments. The metadata path loads columns first and
 * primary keys second, because key lookup goes through the column map, and only then freezes the
 * map. A single primary key is exposed through getPrimaryKey. Composite keys leave it null and
 * appear only in getPrimaryKeys. The select, order-by, insert and update builders all resolve
 * names through the same map, and the insert and update builders fill the caller's value and type
 * lists in step with the placeholders they write.
 */
package kd.ai.gai.flow.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.except.IscBizException;
import kd.bos.dataentity.resource.ResManager;

/**
 * 表定义
 */
public final class Table implements Schema {

    /**
     * 从数据库加载表结构
     *
     * @param cn       数据库连接
     * @param name     表名
     * @param quot     引号字符
     */
    public Table(Connection cn, String name, char quot) {
        // Any SQLException raised while reading metadata is rethrown wrapped in IscBizException,
        // so callers of this constructor see no checked exception.
        try {
            init(cn, name, quot);
        } catch (SQLException e) {
            throw new IscBizException(e);
        }
    }

    /**
     * 根据字段元数据创建表结构
     *
     * @param name         表名
     * @param quot         引号
     * @param fields       字段元数据
     * @param primaryKeys  主键名。由于有些表没有主键，有些表的主键是多个字段组成，所以是个数组
     */
    public Table(String name, char quot, List<Map<String, Object>> fields, List<String> primaryKeys) {
        this.name = name;
        this.quot = quot;
        // index counts only kept fields, so each Column's index equals its position in fieldList
        // even when duplicates are dropped; e.g. names a, b, a give indexes 0 and 1.
        int index = 0;
        ArrayList<Column> fieldList = new ArrayList<>();
        for (Map<String, Object> item : fields) {
            Column field = new Column(item, index, quot);
            String key = field.getName();
            if (!fieldMap.containsKey(key)) { // 过滤掉重复字段
                fieldList.add(field);
                fieldMap.put(key, field);
                index++;
            }
        }
        this.fieldList = fieldList.toArray(new Column[fieldList.size()]);
        // Duplicate key names are collapsed first, so listing the same key twice still counts as
        // one key. Each key is looked up by its lower-case form, so it must match a field name
        // stored in lower case.
        HashSet<String> set = new HashSet<>(primaryKeys);
        for (String pk : set) {
            Column field = fieldMap.get(pk.toLowerCase());
            field.setPrimaryKey();
            this.pk = field;
        }
        // pk ends as the last key iterated. With two or more distinct keys it is cleared, but
        // every key keeps its primary-key flag and still reaches pks.
        if (set.size() > 1) {
            // 只处理一个主键的情况，多个主键的不进行处理
            this.pk = null;
        }
        initPrimaryKeys();
    }

    /**
     * Collects the flagged columns in fieldList order into a read-only list. With no key the
     * shared empty list is used, so the result is never null.
     */
    private void initPrimaryKeys() {
        ArrayList<Column> pks = new ArrayList<>(1);
        for (Column c : fieldList) {
            if (c.isPrimaryKey()) {
                pks.add(c);
            }
        }
        if (pks.isEmpty()) {
            this.pks = Collections.emptyList();
        } else {
            this.pks = Collections.unmodifiableList(pks);
        }
    }

    private void init(Connection cn, String name, char quot) throws SQLException {
        this.name = name;
        this.quot = quot;
        DatabaseMetaData meta = cn.getMetaData();
        // Columns must be loaded before keys, since loadPrimaryKey finds key columns through
        // fieldMap.
        loadFields(name, meta);
        loadPrimaryKey(name, meta);
        // The map is frozen only after loadPrimaryKey, which may still add the id alias; wrapping
        // it earlier would make that put fail.
        fieldMap = Collections.unmodifiableMap(fieldMap);
        initPrimaryKeys();
    }

    private void loadPrimaryKey(String name, DatabaseMetaData meta) throws SQLException {
        boolean hasMultiPK = false;
        String catalog = meta.getConnection().getCatalog();
        String schema = getSchema(meta);
        ResultSet rs = getPrimaryKeyResultSet(meta, name, catalog, schema);
        // Remarks are looked up only under the name as given, not its upper- or lower-case forms,
        // so remark stays null when that lookup finds no table.
        ResultSet tables = meta.getTables(catalog, schema, name, new String[]{"TABLE"});
        try {
            if (tables.next()) remark = tables.getString("REMARKS");
        } finally {
            DbUtil.close(tables);
        }
        // A table without a primary key under any of the tried name forms leaves pk null.
        if (rs == null) {
            pk = null;
            return;
        }
        try {
            // A do-while is used because the result set is already on its first row; advancing
            // first would skip the first key column.
            do {
                // pk is still null on the first row, so finding it set here means a second key
                // column exists.
                if (pk != null) hasMultiPK = true;
                String pkName = rs.getString("COLUMN_NAME").toLowerCase();
                pk = fieldMap.get(pkName);
                pk.setPrimaryKey();
            } while (rs.next());
        } finally {
            DbUtil.close(rs);
        }
        // 暂不允许联合主键
        if (hasMultiPK) pk = null;
        // With a single key, the alias id also maps to the key column unless the table has a real
        // id column, so getField("id") and getIndex("id") reach the key. The alias is not in
        // fieldList, so getFieldCount ignores it.
        if (pk != null && !fieldMap.containsKey("id"))
            fieldMap.put("id", pk);
    }

    /**
     * Tries the name as given, then in upper case, then in lower case, because catalogs store
     * identifiers in different cases; e.g. t_user is tried as t_user, T_USER, t_user. Returns null
     * when no form yields a row.
     */
    private ResultSet getPrimaryKeyResultSet(DatabaseMetaData meta, String name, String catalog, String schema) throws SQLException {
        ResultSet rs = tryGetPrimaryKeyResultSet(meta, name, catalog, schema);
        if (rs != null) return rs;
        rs = tryGetPrimaryKeyResultSet(meta, name.toUpperCase(), catalog, schema);
        if (rs != null) return rs;
        return tryGetPrimaryKeyResultSet(meta, name.toLowerCase(), catalog, schema);
    }

    /**
     * On success the returned result set is already positioned on its first row. An empty result
     * or an error while reading the first row closes it and returns null. An error from
     * getPrimaryKeys itself propagates.
     */
    private ResultSet tryGetPrimaryKeyResultSet(DatabaseMetaData meta, String name, String catalog, String schema) throws SQLException {
        ResultSet rs = meta.getPrimaryKeys(catalog, schema, name);
        try {
            if (rs.next()) return rs;
            DbUtil.close(rs);
            return null;
        } catch (SQLException e) {
            DbUtil.close(rs);
            return null;
        }
    }

    private void loadFields(String name, DatabaseMetaData meta) throws SQLException {
        ResultSet rs = getColumnResultSet(name, meta);
        try {
            ArrayList<Column> fields = new ArrayList<>();
            int i = 0;
            do {
                // The table name passed to getColumns is a pattern in which underscore and percent
                // act as wildcards, so rows of other tables can appear. Only rows whose table name
                // equals this one, ignoring case, are kept.
                if (name.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    Column f = new Column(rs, i, quot, meta);
                    if (!fieldMap.containsKey(f.getName())) { // 过滤掉重复字段
                        fieldMap.put(f.getName(), f);
                        fields.add(f);
                        i++;
                    }
                }
            } while (rs.next());
            fieldList = fields.toArray(new Column[fields.size()]);
        } finally {
            DbUtil.close(rs);
        }
    }

    /**
     * Uses the same name-case fallback as for primary keys. A table with no column rows under any
     * form fails with FieldsNotFoundException instead of returning null.
     */
    private ResultSet getColumnResultSet(String name, DatabaseMetaData meta) throws SQLException {
        ResultSet rs = tryGetColumnResultSet(meta, name);
        if (rs != null) return rs;
        rs = tryGetColumnResultSet(meta, name.toUpperCase());
        if (rs != null) return rs;
        rs = tryGetColumnResultSet(meta, name.toLowerCase());
        if (rs != null) return rs;
        throw new FieldsNotFoundException(String.format(ResManager.loadKDString("数据表'%s'的字段信息不存在！", "Table_0", "ai-gai-flow"), name));
    }

    private ResultSet tryGetColumnResultSet(DatabaseMetaData meta, String name)
            throws SQLException {
        String catalog = meta.getConnection().getCatalog();
        String schema = getSchema(meta);
        ResultSet rs = meta.getColumns(catalog, schema, name, "%");
        try {
            if (rs.next()) return rs;
            DbUtil.close(rs);
            return null;
        } catch (SQLException e) {
            DbUtil.close(rs);
            return null;
        }
    }

    /**
     * 获取模式名（对gauss做特殊处理）
     *
     * @param meta 数据库元数据
     * @return String 模式名
     * @throws SQLException
     */
    public static String getSchema(DatabaseMetaData meta) throws SQLException {
        // When the connection reports no schema and the metadata object comes from the Gauss JDBC
        // driver, the schema is taken as the current user from SELECT USER FROM DUAL. For other
        // drivers the null is returned unchanged.
        String schema = DbUtil.getSchema(meta.getConnection());
        if (schema == null && meta.getClass().getName().startsWith("com.huawei.gauss.jdbc")) {
            schema = D.s(DbUtil.executeScalar(meta.getConnection(), "SELECT USER FROM DUAL"));
        }
        return schema;
    }

    /**
     * 获取给定字段，不存在时抛出异常
     *
     * @param column 字段名
     * @return Column
     */
    @Override
    public Column getField(String column) {
        Column field = fieldMap.get(column);
        if (field != null) return field;
        throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）在数据表（%2$s）中不存在！", "Table_1", "ai-gai-flow"), column, name));
    }

    @Override
    public Column findField(String column) {
        // Unlike getField, returns null for an unknown name instead of throwing.
        return fieldMap.get(column);
    }

    /**
     * Builds the column list and FROM clause only; the caller supplies the leading SELECT and any
     * WHERE. Known names become their column binding. Unknown names pass through verbatim only
     * when they contain " AS " after the first character; otherwise an exception names the field.
     * E.g. id and count(*) AS n give "<id binding>, count(*) AS n FROM t" followed by CRLF.
     */
    public StringBuilder generateSelect(String[] fields) {
        StringBuilder sql = new StringBuilder();
        boolean first = true;
        for (String name : fields) {
            if (first)
                first = false;
            else
                sql.append(", ");
            Column field = fieldMap.get(name);
            if (field != null) {
                sql.append(field.getBinding());
            } else {
                if (name.indexOf(" AS ") > 0) {
                    sql.append(name);
                } else {
                    throw new IscBizException("field {" + name + "} not exists in table " + this.name);
                }
            }
        }
        // The raw table name is used here, not getQuotedName.
        sql.append(" FROM ").append(this.name).append("\r\n");
        return sql;
    }

    public void generateOrderBy(StringBuilder sql, String orderBy) {
        // A null or empty orderBy appends nothing, not even ORDER BY.
        if (orderBy == null || orderBy.length() == 0) return;
        sql.append(" ORDER BY ");
        // Each comma-separated item is trimmed before parsing, so "name desc, id" gives the items
        // "name desc" and "id".
        String[] items = orderBy.split(",");
        for (int i = 0; i < items.length; i++)
            appendOrderByItem(sql, items[i].trim(), i);
    }

    /**
     * Splits an item on runs of spaces into column and direction; a lone column sorts ascending.
     * Only desc, in any case, writes a direction, so any other word sorts ascending. Unknown
     * columns throw through getField. For "name desc, id" the result is " ORDER BY <name binding>
     * desc, <id binding>".
     */
    private void appendOrderByItem(StringBuilder sql, String item, int i) {
        String column = item;
        String sorting = "asc";
        if (item.contains(" ")) {
            String[] tmp = item.split("\\ +");
            column = tmp[0];
            sorting = tmp[1];
        }
        Column field = getField(column);
        if (i > 0) sql.append(", ");
        sql.append(field.getBinding());
        if ("desc".equalsIgnoreCase(sorting))
            sql.append(" desc");
    }

    /**
     * Writes INSERT INTO name(cols)VALUES(?,...) with one placeholder for each data key that names
     * a known column; other keys are skipped without error. values and types receive the converted
     * value and SQL type in placeholder order. They should be empty on entry, because their size
     * decides whether a comma is written. E.g. {a=1, x=2} with x unknown gives INSERT INTO t(<a
     * binding>)VALUES(?) and one value.
     */
    public StringBuilder prepareInsertSql(Map<String, Object> data, List<Object> values, List<Integer> types) {
        StringBuilder sql0 = new StringBuilder(); // 起始字段
        StringBuilder sql1 = new StringBuilder(); // 值字段
        sql0.append("INSERT INTO ").append(name).append('(');
        sql1.append("VALUES(");
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            appendFieldForInsert(sql0, sql1, values, types, entry);
        }
        sql0.append(')');
        sql1.append(')');
        sql0.append(sql1);
        return sql0;
    }

    private void appendFieldForInsert(StringBuilder sql0, StringBuilder sql1, List<Object> values, List<Integer> types, Map.Entry<String, ?> entry) {
        Column field = fieldMap.get(entry.getKey());
        if (field == null) return;
        if (values.size() > 0) {
            sql0.append(',');
            sql1.append(',');
        }
        Object value = checkValue(entry.getValue(), field);
        sql0.append(field.getBinding());
        sql1.append('?');
        values.add(value);
        types.add(field.getSqlType());
    }

    /**
     * Builds only UPDATE name set col= ?,... for the known keys; the caller appends the WHERE
     * clause. Unknown keys are skipped, and values and types follow the same order and
     * empty-on-entry rule as in prepareInsertSql.
     */
    public StringBuilder prepareUpdateSql(Map<String, ?> data, List<Object> values, List<Integer> types) {
        StringBuilder sql = new StringBuilder();
        sql.append("UPDATE ").append(name).append(" set ");
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Column field = fieldMap.get(entry.getKey());
            if (field == null) continue;
            if (values.size() > 0) sql.append(',');
            sql.append(field.getBinding()).append("= ?");
            Object value = checkValue(entry.getValue(), field);
            values.add(value);
            types.add(field.getSqlType());
        }
        return sql;
    }

    /**
     * Narrows the input to the column's data type, then applies forSave only when the narrowed
     * value is not null, so null passes through as null.
     */
    private Object checkValue(Object input, Column field) {
        DataType type = field.getDataType();
        Object value = type.narrow(input);
        if (value != null) value = type.forSave(value);
        return value;
    }

    @Override
    public int getFieldCount() {
        return fieldList.length;
    }

    /**
     * Returns -1 for an unknown name. The id alias returns the key column's index.
     */
    public int getFieldIndex(String field) {
        Column f = fieldMap.get(field);
        if (f == null) return -1;
        return f.getIndex();
    }

    @Override
    public Column getField(int index) {
        // index runs from 0 to getFieldCount() - 1; outside that range the array access throws.
        return fieldList[index];
    }

    public char getQuot() {
        return quot;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getQuotedName() {
        // Quotes the name only when it begins with a digit or contains a colon; e.g. 1abc is
        // wrapped in the quote char, while t_user is returned unchanged.
        if (!startWithNumber(name)
                && !name.contains(":")) {
            return name;
        }
        return quot + name + quot;
    }

    private boolean startWithNumber(String name) {
        char first = name.charAt(0);
        return first >= '0' && first <= '9';
    }

    /**
     * The map is read-only when built from metadata. The field-list constructor leaves it as the
     * modifiable HashMap it filled.
     */
    public Map<String, Column> getFieldMap() {
        return fieldMap;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Null when the table has no key or a composite key.
     */
    public Column getPrimaryKey() {
        return pk;
    }

    /**
     * Holds all key columns, including each part of a composite key.
     */
    public List<Column> getPrimaryKeys() {
        return pks;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String getPrimaryKeyName() {
        return pk == null ? null : pk.getName();
    }

    @Override
    public int getIndex(String name) {
        Column column = fieldMap.get(name);
        if (column == null) {
            return -1;
        } else {
            return column.getIndex();
        }
    }

    @Override
    public boolean hasField(String name) {
        return fieldMap.containsKey(name);
    }

    private String name;
    private char quot;
    /**
     * Initialised here because both constructors fill it before assigning the other fields.
     */
    private Map<String, Column> fieldMap = new HashMap<>();
    private Column[] fieldList;
    private Column pk;
    private List<Column> pks;
    private String remark;
}
