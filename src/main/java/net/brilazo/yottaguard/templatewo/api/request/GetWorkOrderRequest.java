/*
 * Request adding no fields; only its inherited request settings tell it apart.
 */
package net.brilazo.yottaguard.templatewo.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWorkOrderRequest extends AbstractDataRequest {
}
