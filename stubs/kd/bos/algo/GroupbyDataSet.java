package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the platform's kd.bos.algo.GroupbyDataSet: groups a row set by key fields and sums fields.
 */
public class GroupbyDataSet {

    private final DataSet source;
    private final String[] keys;
    private final List<String> sums = new ArrayList<>(8);

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        sums.add(field);
        return this;
    }

    public DataSet finish() {
        return source.sumBy(keys, sums);
    }
}
