/*
 * Keeps the signed-in user's LoginResult in the local store and exposes its access token. Reads
 * always take the first stored record.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.api.result.LoginResult;
import net.brilazo.yottaguard.db.DbController;

public class LoginController extends DbController {

    public LoginController(Context mContext) {
        super(mContext);
    }


    /**
     * Wipes every stored LoginResult before saving, so after this call the given login is the only
     * one stored.
     */
    public void saveLogin(LoginResult data) {
        List<LoginResult> loginResults = dbService.getResults(LoginResult.class);
        if (loginResults.size() > 0) {
            dbService.delete(LoginResult.class);
        }
        dbService.save(data);
    }

    public LoginResult getLoginResult() {
        List<LoginResult> loginResults = dbService.getResults(LoginResult.class);
        LoginResult result = null;
        if (loginResults != null && loginResults.size() > 0) {
            result = loginResults.get(0);
        }
        return result;
    }

    /**
     * Falls back to an empty string when no login is stored. getLoginResult runs twice, querying
     * the store each time.
     */
    public String getAccessToken() {
        String token = "";
        if (getLoginResult() != null) {
            token = getLoginResult().access_token;
        }
        return token;
    }


    /**
     * Saves without clearing earlier rows, unlike saveLogin, so the existing record is not removed
     * first.
     */
    public void saveTokenDetails(LoginResult data) {
        dbService.save(data);
    }


    public void cleanLoginDetails() {
        dbService.delete(LoginResult.class);

    }

}
