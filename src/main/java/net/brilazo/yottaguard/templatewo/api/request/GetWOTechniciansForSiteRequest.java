/*
 * Request holding one site id string on top of the inherited base request fields.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWOTechniciansForSiteRequest extends AbstractDataRequest {
    public String siteId;
}
