/*
 * Eager singleton registry of filter comparators grouped by a set id; the sets are built once in
 * the private constructor, and "13" is the only set put there.
 */
package kd.bos.nocode.ext.metadata.entity.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 无代码过滤条件的元数据：各类比较符集合
 */
public class NoCodeFilterMetadata {

    /**
     * Created when the class loads, so get() never returns null and the localized names are loaded
     * only once.
     */
    private static final NoCodeFilterMetadata INSTANCE = new NoCodeFilterMetadata();

    private static final String BOS_NOCODE_FORMPLUGIN = "bos-nocode-formplugin";

    /**
     * 比较符集合id -> 比较符
     */
    private final Map<String, List<Map<String, String>>> compareTypes = new HashMap<>();

    private NoCodeFilterMetadata() {
        // 13：加密字段，只能按整个值比较
        compareTypes.put("13", Arrays.asList(
                compareType("=", ResManager.loadKDString("等于", "NoCodeFilterMetadata_0", BOS_NOCODE_FORMPLUGIN)),
                compareType("<>", ResManager.loadKDString("不等于", "NoCodeFilterMetadata_1", BOS_NOCODE_FORMPLUGIN)),
                compareType("is null", ResManager.loadKDString("为空", "NoCodeFilterMetadata_2", BOS_NOCODE_FORMPLUGIN)),
                compareType("is not null", ResManager.loadKDString("不为空", "NoCodeFilterMetadata_3", BOS_NOCODE_FORMPLUGIN))));
    }

    public static NoCodeFilterMetadata get() {
        return INSTANCE;
    }

    /**
     * 比较符集合中的比较符（id、name），未知集合为空
     */
    public List<Map<String, String>> getCompareTypes(String compareTypesId) {
        // Copies the stored list into a new ArrayList on each call, because the stored lists come
        // from Arrays.asList and are fixed-size; an unknown or null id gives an empty list.
        return new ArrayList<>(compareTypes.getOrDefault(compareTypesId, new ArrayList<>()));
    }

    private static Map<String, String> compareType(String id, String name) {
        // LinkedHashMap keeps "id" before "name" whenever the entry is iterated or serialized.
        Map<String, String> compareType = new LinkedHashMap<>(2);
        compareType.put("id", id);
        compareType.put("name", name);
        return compareType;
    }
}
