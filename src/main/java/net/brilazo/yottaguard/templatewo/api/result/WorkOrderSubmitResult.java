/*
 * Result that adds one WorkOrder, in its data field, to the BaseResult fields.
 */
package net.brilazo.yottaguard.templatewo.api.result;

import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;

public class WorkOrderSubmitResult extends BaseResult {
    public WorkOrder data;
}
