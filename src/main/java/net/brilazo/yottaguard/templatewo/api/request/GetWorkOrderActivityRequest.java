/*
 * Request holding one templateWorkOrderId string over the inherited base request fields.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWorkOrderActivityRequest extends AbstractDataRequest {
    public String templateWorkOrderId;
}
