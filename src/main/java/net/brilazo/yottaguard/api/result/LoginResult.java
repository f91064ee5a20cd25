/*
 * A login reply that holds the token and user details as strings, including the expiry values. It
 * implements DbEntity<Object> and does not extend BaseResult, so it has no message, status or
 * success fields.
 */
package net.brilazo.yottaguard.api.result;

import net.brilazo.yottaguard.db.DbEntity;

public class LoginResult implements DbEntity<Object>{
    public String access_token;
    public String token_type;
    public String expires_in;
    public String userName;
    public String userId;
    public String features;
    public String tokenExpires;
    public String tokenIssued;
}
