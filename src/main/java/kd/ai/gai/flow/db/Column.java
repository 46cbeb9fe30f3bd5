/*
 * Both public constructors feed the private one, which derives every field once; after that, only
 * the primary-key flag can change, through setPrimaryKey. getDataType then maps the binding type
 * onto the flow's DataTypes. So a column carries both the JDBC view used for SQL and the value
 * type the flow uses.
 */
package kd.ai.gai.flow.db;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Map;

import kd.ai.gai.flow.dt.D;
import kd.ai.gai.flow.dt.DataType;
import kd.ai.gai.flow.dt.DataTypes;

/**
 * 字段定义。
 * <p>
 * Built from a DatabaseMetaData.getColumns row or from a field map with the same keys
 * (COLUMN_NAME, DATA_TYPE, COLUMN_SIZE, DECIMAL_DIGITS). getName() is the name in lower case;
 * getBinding() is the name as stored between quote characters. getOrginalSqlType() is the JDBC
 * type as given; getSqlType(), used to bind values, turns the national character types (NCHAR,
 * NVARCHAR, LONGNVARCHAR, NCLOB) into their plain ones.
 */
public final class Column {

    /**
     * The metadata is not read; the row holds all the column needs.
     */
    public Column(ResultSet rs, int index, char quot, DatabaseMetaData meta) throws SQLException {
        // COLUMN_SIZE and DECIMAL_DIGITS are read with getInt, so a SQL NULL in the row arrives as
        // 0.
        this(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE"),
                rs.getInt("DECIMAL_DIGITS"), index, quot);
    }

    public Column(Map<String, Object> map, int index, char quot) {
        // Same keys as the metadata row, for column definitions kept as maps; each value goes
        // through D.s or D.i before use.
        this(D.s(map.get("COLUMN_NAME")), D.i(map.get("DATA_TYPE")), D.i(map.get("COLUMN_SIZE")),
                D.i(map.get("DECIMAL_DIGITS")), index, quot);
    }

    private Column(String name, int type, int precision, int scale, int index, char quot) {
        // name must not be null, or toLowerCase throws NullPointerException; toLowerCase uses the
        // default locale. The binding keeps the original case: name FName with quot '"' gives name
        // fname and binding "FName".
        this.name = name.toLowerCase();
        this.binding = quot + name + quot;
        this.orginalSqlType = type;
        this.precision = precision;
        this.scale = scale;
        this.index = index;
        // Only the four national types are rewritten: an NVARCHAR column keeps NVARCHAR as
        // orginalSqlType but gets VARCHAR as sqlType, while INTEGER passes through unchanged.
        switch (type) {
            case Types.NCHAR: sqlType = Types.CHAR; break;
            case Types.NVARCHAR: sqlType = Types.VARCHAR; break;
            case Types.LONGNVARCHAR: sqlType = Types.LONGVARCHAR; break;
            case Types.NCLOB: sqlType = Types.CLOB; break;
            default: sqlType = type;
        }
    }

    public String getName() {
        return name;
    }

    public String getBinding() {
        return binding;
    }

    public int getSqlType() {
        return sqlType;
    }

    public int getOrginalSqlType() {
        return orginalSqlType;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Nothing clears the flag, so once it is set it stays true for the life of this object.
     */
    public void setPrimaryKey() {
        primaryKey = true;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    /**
     * The DataTypes type for the JDBC type: UNKNOWN for types it has none for.
     */
    public DataType getDataType() {
        // Switches on sqlType, not orginalSqlType, so the national types arrive already rewritten
        // and land in the STRING group. ROWID is the only type mapped to BINARY16, and types such
        // as ARRAY or OTHER give UNKNOWN.
        switch (sqlType) {
            case Types.BIT:
            case Types.BOOLEAN:
                return DataTypes.BOOLEAN;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return DataTypes.INTEGER;
            case Types.BIGINT:
                return DataTypes.LONG;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return DataTypes.DOUBLE;
            case Types.NUMERIC:
            case Types.DECIMAL:
                return DataTypes.DECIMAL;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.CLOB:
                return DataTypes.STRING;
            case Types.DATE:
                return DataTypes.DATE;
            case Types.TIME:
                return DataTypes.TIME;
            case Types.TIMESTAMP:
                return DataTypes.DATETIME;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return DataTypes.BINARY;
            case Types.ROWID:
                return DataTypes.BINARY16;
            default:
                return DataTypes.UNKNOWN;
        }
    }

    private final String name;
    private final String binding;
    private final int sqlType;
    private final int orginalSqlType;
    private final int precision;
    private final int scale;
    private final int index;
    /**
     * Not final, unlike the other fields, because it is the only state set after construction.
     */
    private boolean primaryKey;
}
