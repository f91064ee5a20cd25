/*
 * Five named quick-return modes: header, footer, both, and two other styles.
 */
package net.brilazo.yottaguard.enums;

public enum QuickReturnType {
	HEADER, FOOTER, BOTH, GOOGLE_PLUS, TWITTER,

}
