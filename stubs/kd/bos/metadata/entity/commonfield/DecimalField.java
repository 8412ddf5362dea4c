// Stand-in for the host's metadata of a decimal field.
package kd.bos.metadata.entity.commonfield;

public class DecimalField<T> extends Field<T> {
}
