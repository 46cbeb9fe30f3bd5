/*
 * Static helpers shared by the db code: one logger, quiet closing of result sets, the connection's
 * schema, and single-value queries.
 */
package kd.ai.gai.flow.db;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 数据库帮助类。
 * <p>
 * The logger is commons-logging's (it writes through java.util.logging when no other logging
 * library is present).
 */
public final class DbUtil {

    private static final Log LOGGER = LogFactory.getLog(DbUtil.class);

    private DbUtil() {
    }

    public static Log getLogger() {
        return LOGGER;
    }

    /**
     * Closes quietly: a failure is only logged.
     */
    public static void close(ResultSet rs) {
        // Null is accepted and ignored, so this can be called on a result set that was never
        // opened.
        if (rs == null) return;
        try {
            rs.close();
        } catch (SQLException e) {
            LOGGER.error("kd.ai.gai.flow.db.DbUtil.close(ResultSet)", e);
        }
    }

    /**
     * The connection's current schema; null when the driver has none.
     */
    public static String getSchema(Connection cn) throws SQLException {
        return cn.getSchema();
    }

    /**
     * The first column of the first row, or null when the query returns no row.
     */
    public static Object executeScalar(Connection cn, String sql) throws SQLException {
        // Both resources are closed in reverse order, result set first, even when the query or the
        // read throws. Only the first column of the first row is read; any further rows are
        // ignored.
        try (Statement st = cn.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            return rs.next() ? rs.getObject(1) : null;
        }
    }
}
