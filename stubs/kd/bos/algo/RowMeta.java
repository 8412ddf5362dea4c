// Stand-in for the host's column list of a data set: field names and their data types.
package kd.bos.algo;

import java.util.Arrays;

public class RowMeta {

    private final String[] fieldNames;
    private final DataType[] dataTypes;

    RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this.fieldNames = fieldNames;
        this.dataTypes = dataTypes;
    }

    public int getFieldIndex(String fieldName) {
        int index = Arrays.asList(fieldNames).indexOf(fieldName);
        if (index < 0) {
            throw new IllegalArgumentException("no field " + fieldName);
        }
        return index;
    }

    public DataType getDataType(int index) {
        return dataTypes[index];
    }

    public int getFieldCount() {
        return fieldNames.length;
    }
}
