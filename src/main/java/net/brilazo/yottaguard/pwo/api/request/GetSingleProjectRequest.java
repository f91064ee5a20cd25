/*
 * Extends the base data request with a single projectWorkOrderId string.
 */
package net.brilazo.yottaguard.pwo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetSingleProjectRequest extends AbstractDataRequest {

	public String projectWorkOrderId;
}
