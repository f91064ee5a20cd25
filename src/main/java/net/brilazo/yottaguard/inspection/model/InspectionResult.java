/*
 * Empty type with no fields or methods.
 */
package net.brilazo.yottaguard.inspection.model;

public class InspectionResult {
}
