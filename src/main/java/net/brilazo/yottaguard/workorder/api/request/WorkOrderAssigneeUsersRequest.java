/*
 * Data request with no fields, so its class alone sets the call apart.
 */
package net.brilazo.yottaguard.workorder.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class WorkOrderAssigneeUsersRequest extends AbstractDataRequest {
}
