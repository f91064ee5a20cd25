/*
 * Holds a login response, including the access token, its type and expiry and issue values, all
 * kept as strings, and it implements DbEntity.
 */
package net.brilazo.yottaguard.timeclock.api.result;

import net.brilazo.yottaguard.db.DbEntity;

public class LoginResult implements DbEntity<Object> {

    public String userId;
    public String userName;
    public String access_token;
    public String token_type;
    public String expires_in;
    public String tokenExpires;
    public String tokenIssued;
    public String features;


}
