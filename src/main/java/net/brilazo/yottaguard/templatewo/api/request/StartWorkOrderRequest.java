/*
 * Request carrying the WorkOrderChangedStatus that startWo fills from the current work order's
 * status and id.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.templatewo.model.WorkOrderChangedStatus;

public class StartWorkOrderRequest extends AbstractDataRequest {
    public WorkOrderChangedStatus status;
}
