// Stand-in for the host's schema of a database table: its columns by name.
package kd.bos.dataentity.metadata.database;

import java.util.Map;
import java.util.TreeMap;

public class DbMetadataTable {

    private final String name;
    private final Map<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public DbMetadataTable(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The column types by column name, the name matched ignoring case.
     */
    public Map<String, String> getColumns() {
        return columns;
    }
}
