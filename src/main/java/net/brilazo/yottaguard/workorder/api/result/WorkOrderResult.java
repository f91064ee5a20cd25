/*
 * Result type whose data field holds the list of work orders parsed from a reply.
 */
package net.brilazo.yottaguard.workorder.api.result;

import java.util.List;

import net.brilazo.yottaguard.api.result.BaseResult;
import net.brilazo.yottaguard.workorder.model.WorkOrder;

public class WorkOrderResult extends BaseResult {
    public List<WorkOrder> data;
}
