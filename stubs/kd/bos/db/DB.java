// Stand-in for the host's database access.
package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

public class DB {

    private static final AtomicLong LAST_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    /**
     * A new id, unique in this run and growing.
     */
    public static long genGlobalLongId() {
        return LAST_ID.incrementAndGet();
    }
}
