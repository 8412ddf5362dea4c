// Stand-in for the host's database route: the key of the database a statement runs on.
package kd.bos.db;

public class DBRoute {

    /**
     * The route of the metadata database.
     */
    public static final DBRoute meta = new DBRoute("meta");

    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }
}
