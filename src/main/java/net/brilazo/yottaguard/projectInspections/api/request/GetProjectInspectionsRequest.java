/*
 * Request that fetches all project inspections; it adds no fields.
 */
package net.brilazo.yottaguard.projectInspections.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetProjectInspectionsRequest extends AbstractDataRequest {
}
