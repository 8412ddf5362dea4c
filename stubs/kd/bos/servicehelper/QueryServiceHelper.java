// Stand-in for the host's ORM query service. It keeps the records of each entity in memory,
// filled from the seed data ("records": {entity: [ {property: value} ]}) or by saves.
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();

    public static void seed(JSONObject records) {
        RECORDS.clear();
        if (records == null) {
            return;
        }
        records.forEach((entity, rows) -> {
            for (Object row : (List<?>) rows) {
                DynamicObject obj = new DynamicObject(entity);
                ((Map<String, Object>) row).forEach(obj::set);
                getRecords(entity).add(obj);
            }
        });
    }

    /**
     * The stored records of the entity, which saves and deletes change.
     */
    public static List<DynamicObject> getRecords(String entityName) {
        return RECORDS.computeIfAbsent(entityName, k -> new ArrayList<>());
    }

    /**
     * Copies of the records passing all filters, with the selected properties only.
     */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject record : getRecords(entityName)) {
            boolean pass = true;
            for (QFilter filter : filters == null ? new QFilter[0] : filters) {
                pass = pass && filter.test(record);
            }
            if (pass) {
                DynamicObject copy = new DynamicObject(entityName);
                for (String field : selectFields.split(",")) {
                    copy.set(field.trim(), record.get(field.trim()));
                }
                result.add(copy);
            }
        }
        return result;
    }
}
