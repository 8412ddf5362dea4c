// Stand-in for the host's metadata of a bill number field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BillNoField<T> extends Field<T> {
}
