/*
 * Static helper that builds an insertion-ordered map from three key-value pairs.
 */
package kd.bos.nocode.restapi.common.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map 工具类
 */
public class Maps {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private Maps() {
        throw new IllegalStateException("Maps class");
    }

    /**
     * 按给出的顺序放入三对键值的 Map，值可为null
     */
    public static <K, V> Map<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        Map<K, V> map = new LinkedHashMap<>(4);
        // If a key repeats, it keeps its first position but takes the later value.
        map.put(k1, v1);
        map.put(k2, v2);
        map.put(k3, v3);
        return map;
    }
}
