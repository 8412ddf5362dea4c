// Stand-in for the host's cache of the current request: values live until the request ends (the
// host clears it when a request begins).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class ThreadCache {

    private static final ThreadLocal<Map<String, Object>> CACHE = ThreadLocal.withInitial(HashMap::new);

    /**
     * The value cached under the key; the supplier makes it on the first call of the request.
     */
    public static <T> T get(String key, Supplier<T> supplier) {
        Map<String, Object> cache = CACHE.get();
        if (!cache.containsKey(key)) {
            cache.put(key, supplier.get());
        }
        return (T) cache.get(key);
    }

    public static void clear() {
        CACHE.get().clear();
    }
}
