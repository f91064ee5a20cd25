/*
 * Integer codes for captured media kinds, starting at 1.
 */
package net.brilazo.yottaguard.enums;

public class MediaType {

	public static final int PICTURE = 1;
	public static final int VOICE = 2;
	public static final int VIDEO = 3;
	public static final int SIGN = 4;

}
