package kd.bos.algo;

/**
 * Stand-in for the platform's kd.bos.algo.Field: a named field of a row set.
 */
public class Field {

    private final String name;

    public Field(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
