// Stand-in for the host's text column type of a data set.
package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

public class StringType extends DataType {

    @Override
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }
}
