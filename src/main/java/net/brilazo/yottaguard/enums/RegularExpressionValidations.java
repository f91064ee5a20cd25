/*
 * Integer codes for pattern rules: contains, does-not-contain, matches, does-not-match, numbered 1
 * to 4.
 */
package net.brilazo.yottaguard.enums;

public class RegularExpressionValidations {

	public static final int CONTAINS = 1;

	public static final int DOESNOTCONTAINS = 2;

	public static final int MATCHES = 3;

	public static final int DOESNOTMATCH = 4;
}
