package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * Stand-in for the platform's kd.bos.algo.datatype.BigDecimalType.
 */
public class BigDecimalType extends DataType {
}
