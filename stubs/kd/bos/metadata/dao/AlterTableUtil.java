// Stand-in for the host's table-schema tool: it reads a table's columns from the database.
package kd.bos.metadata.dao;

import java.sql.Types;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class AlterTableUtil {

    /**
     * The schema of the table, or null when the database has no such table.
     */
    public static DbMetadataTable getTableSchema(String routeKey, String tableName, boolean fromCache) {
        String sql = "select COLUMN_NAME, DATA_TYPE from INFORMATION_SCHEMA.COLUMNS where upper(TABLE_NAME) = upper(?)";
        return DB.query(new DBRoute(routeKey), sql, new SqlParameter[]{new SqlParameter(":TABLE_NAME", Types.VARCHAR, tableName)}, rs -> {
            DbMetadataTable table = null;
            while (rs.next()) {
                if (table == null) {
                    table = new DbMetadataTable(tableName);
                }
                table.getColumns().put(rs.getString(1), rs.getString(2));
            }
            return table;
        });
    }
}
