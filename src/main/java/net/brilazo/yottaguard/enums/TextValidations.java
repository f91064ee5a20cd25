/*
 * Integer codes for text rules: contains, excludes, email and URL checks.
 */
package net.brilazo.yottaguard.enums;

public class TextValidations {

	public static final int CONTAINS = 1;

	public static final int DOESNOTCONTAINS = 2;

	public static final int EMAIL = 3;

	public static final int URL = 4;

}
