package kd.bos.algo;

import java.util.List;

/**
 * Stand-in for the platform's kd.bos.algo.Algo: creates in-memory row sets.
 */
public class Algo {

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSet createDataSet(List<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
