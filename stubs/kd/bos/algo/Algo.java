// Stand-in for the host's in-memory data-set engine: it builds data sets over given rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {

    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    /**
     * A data set over the rows, each cell converted by the data type of its column.
     */
    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        List<Row> dataRows = new ArrayList<>(rows.size());
        for (Object[] row : rows) {
            if (row.length != rowMeta.getFieldCount()) {
                throw new IllegalArgumentException(algoKey + ": row length differs from its row meta");
            }
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = rowMeta.getDataType(i).convert(row[i]);
            }
            dataRows.add(new Row(rowMeta, values));
        }
        return new DataSet(dataRows);
    }
}
