/*
 * Request carrying a WorkOrderChangedStatus; the state controller sends it for reject, send-back
 * and cancel.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.templatewo.model.WorkOrderChangedStatus;

public class PutWorkOrderRequest extends AbstractDataRequest {
    public WorkOrderChangedStatus status;
}
