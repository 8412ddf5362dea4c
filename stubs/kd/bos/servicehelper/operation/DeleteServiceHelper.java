// Stand-in for the host's ORM delete service.
package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DeleteServiceHelper {

    /**
     * Deletes the records passing all filters and returns how many.
     */
    public static int delete(String entityName, QFilter[] filters) {
        List<DynamicObject> records = QueryServiceHelper.getRecords(entityName);
        int before = records.size();
        records.removeIf(r -> Arrays.stream(filters).allMatch(f -> f.test(r)));
        return before - records.size();
    }

    public static int delete(MainEntityType entityType, Object[] pks) {
        return delete(entityType.getName(), new QFilter[]{new QFilter("id", "in", Arrays.asList(pks))});
    }
}
