/*
 * Two states marking whether media was captured before or after.
 */
package net.brilazo.yottaguard.enums;

public enum MediaState {
    BEFORE, AFTER
}
