/*
 * Request type for loading projects; it adds nothing to its base data request.
 */
package net.brilazo.yottaguard.pwo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetProjectsRequest extends AbstractDataRequest {

}
