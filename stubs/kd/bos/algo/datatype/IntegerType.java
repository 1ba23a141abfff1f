package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * Stand-in for the platform's kd.bos.algo.datatype.IntegerType.
 */
public class IntegerType extends DataType {
}
