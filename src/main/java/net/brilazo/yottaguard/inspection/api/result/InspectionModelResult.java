/*
 * Wraps a public List of Inspection; unlike the other results, it extends nothing.
 */
package net.brilazo.yottaguard.inspection.api.result;

import java.util.List;

import net.brilazo.yottaguard.inspection.model.Inspection;

public class InspectionModelResult {
    public List<Inspection> data;
}
