// Stand-in for the host's factory of data-set column lists.
package kd.bos.algo;

public class RowMetaFactory {

    public static RowMeta createRowMeta(String[] fieldNames, DataType[] dataTypes) {
        if (fieldNames.length != dataTypes.length) {
            throw new IllegalArgumentException("fields and types differ in length");
        }
        return new RowMeta(fieldNames.clone(), dataTypes.clone());
    }
}
