// Stand-in for the host's database access. Statements run on one in-memory H2 database in
// MSSQLServer mode (so the platform's "top" and "isnull" SQL runs) whatever the route; the seed
// data of the start gives the statements that set up the business tables.
package kd.bos.db;

import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.SqlParameter;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private static final String URL = "jdbc:h2:mem:kd;MODE=MSSQLServer;DB_CLOSE_DELAY=-1";

    /**
     * A new id, unique in this run and growing.
     */
    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }

    /**
     * Empties the database, then runs the given statements (tables and rows of the business data).
     */
    public static void seed(JSONArray statements) {
        execute(null, "drop all objects");
        if (statements != null) {
            statements.forEach(sql -> execute(null, sql.toString()));
        }
    }

    public static <T> T query(DBRoute route, String sql, SqlParameter[] params, ResultSetHandler<T> handler) {
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement ps = prepare(conn, sql, params);
             ResultSet rs = ps.executeQuery()) {
            return handler.handle(rs);
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("bos.db", e.getMessage()));
        }
    }

    /**
     * Runs a statement that returns no rows and gives the count of rows it changed.
     */
    public static int execute(DBRoute route, String sql, Object... params) {
        try (Connection conn = DriverManager.getConnection(URL);
             PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(new ErrorCode("bos.db", e.getMessage()));
        }
    }

    private static PreparedStatement prepare(Connection conn, String sql, SqlParameter[] params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i].getValue(), params[i].getDbType());
        }
        return ps;
    }
}
