/*
 * Empty class with no fields or methods, so only its type carries meaning.
 */
package net.brilazo.yottaguard.events;

public class UpdateInspectionUI {
}
