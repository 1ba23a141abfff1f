package kd.bos.algo;

/**
 * Stand-in for the platform's kd.bos.algo.DataType: the type of a data set field.
 */
public class DataType {
}
