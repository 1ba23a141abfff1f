package kd.bos.algo.datatype;

import kd.bos.algo.DataType;

/**
 * Stand-in for the platform's kd.bos.algo.datatype.DateType.
 */
public class DateType extends DataType {
}
