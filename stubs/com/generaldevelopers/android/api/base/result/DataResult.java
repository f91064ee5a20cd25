// Stand-in for the app's HTTP API base library (com.generaldevelopers.android.api.base), written from its callers;
// not the real library.
package com.generaldevelopers.android.api.base.result;

import java.util.List;
import java.util.Locale;

/**
 * Outcome of a request: the body parsed into entity (builder made with a Class) or entities
 * (builder made with a Type), the HTTP status and whether it was a 2xx.
 */
public class DataResult<T> {
    public T entity;
    public List<T> entities;
    public boolean successful;
    public int statusCode;
    public String message;

    public DataResult() {
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s (HTTP %d)%s", successful ? "Request succeeded" : "Request failed",
                statusCode, message == null ? "" : ": " + message);
    }
}
