/*
 * An empty subclass of AbstractDataRequest that adds no fields or methods.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ProfileRequest extends AbstractDataRequest {

}
