/*
 * A request that adds public userName and password strings to AbstractDataRequest.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class LoginRequest extends AbstractDataRequest {
    public String userName;
    public String password;
}
