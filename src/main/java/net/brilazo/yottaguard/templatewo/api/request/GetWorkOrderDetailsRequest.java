/*
 * Request holding the templateWOId that getWorkOrderDetails sets before the details fetch runs.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWorkOrderDetailsRequest extends AbstractDataRequest {
    public String templateWOId;
}
