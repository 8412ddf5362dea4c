// Stand-in for the host's metadata of a field that references another form's record.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class RefBillField<T> extends Field<T> {

    public String getBillEntityId() {
        return getString("BillEntityId");
    }
}
