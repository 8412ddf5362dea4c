// Stand-in for the host's metadata of a base-data field.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.Field;

public class BasedataField<T> extends Field<T> {
}
