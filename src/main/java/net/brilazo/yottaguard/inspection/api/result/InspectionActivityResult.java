/*
 * Declares an empty subclass of BaseResult that adds no fields.
 */
package net.brilazo.yottaguard.inspection.api.result;

import net.brilazo.yottaguard.api.result.BaseResult;

public class InspectionActivityResult extends BaseResult{
}
