/*
 * Integer codes for minimum and maximum count limits on paragraph text.
 */
package net.brilazo.yottaguard.enums;

public class ParagraghTextValidations {

	public static final int maximumCount = 1;

	public static final int minimumCount = 2;

}
