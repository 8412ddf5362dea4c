// Stand-in for the host's ORM save service: a record with an id replaces the stored one, a record
// without one gets a new id.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.servicehelper.QueryServiceHelper;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            if (obj.getPkValue() == null || "0".equals(obj.getPkValue().toString())) {
                obj.set("id", DB.genGlobalLongId());
            }
            List<DynamicObject> records = QueryServiceHelper.getRecords(obj.getEntityName());
            records.removeIf(r -> obj.getPkValue().toString().equals(String.valueOf(r.getPkValue())));
            records.add(obj);
        }
        return objects;
    }
}
