/*
 * Holds the user name, password and access code sent with an authorization request.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

/**
 * Authorization request
 */

public class LoginRequest extends AbstractDataRequest {


    public String userName;
    public String password;
    public String accessCode;
}
