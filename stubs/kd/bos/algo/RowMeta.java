package kd.bos.algo;

import java.util.Arrays;

/**
 * Stand-in for the platform's kd.bos.algo.RowMeta: the field names of a row set.
 */
public class RowMeta {

    private final String[] fieldNames;

    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        // dataTypes is dropped here; the platform's RowMeta keeps each field's type.
        this.fieldNames = fieldNames.clone();
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    public Field[] getFields() {
        return Arrays.stream(fieldNames).map(Field::new).toArray(Field[]::new);
    }

    public int getFieldIndex(String name) {
        return Arrays.asList(fieldNames).indexOf(name);
    }
}
