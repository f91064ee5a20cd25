/*
 * Request subclass with no fields of its own; only its class tells the calls apart.
 */
package net.brilazo.yottaguard.workorder.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetWOCategoriesRequest extends AbstractDataRequest {
}
