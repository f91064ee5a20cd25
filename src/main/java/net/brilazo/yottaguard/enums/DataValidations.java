/*
 * Integer codes for a value's validation kind: number, text or pattern.
 */
package net.brilazo.yottaguard.enums;

public class DataValidations {

	public static final int NUMBER = 1;
	public static final int TEXT = 2;
	public static final int REGULAREXPRESSION = 3;

}
