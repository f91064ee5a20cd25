/*
 * Request holding a raw data string together with a WorkOrder object over the base fields.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.templatewo.model.WorkOrder;

public class SubmitWORequest extends AbstractDataRequest {
    public String data;
    public WorkOrder workOrder;
}
