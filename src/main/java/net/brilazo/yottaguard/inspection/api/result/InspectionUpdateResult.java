/*
 * Extends BaseResult with one public Inspection field, data, which stays null until assigned.
 */
package net.brilazo.yottaguard.inspection.api.result;

import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.inspection.model.Inspection;

public class InspectionUpdateResult extends BaseResult {
    public Inspection data;
}
