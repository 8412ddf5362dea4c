// Stand-in for the host's data type of a data-set column: it turns a cell into its column's value.
package kd.bos.algo;

public abstract class DataType {

    public abstract Object convert(Object value);
}
