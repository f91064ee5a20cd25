/*
 * Common outcome fields for API responses: a success flag, message and status code.
 */
package net.brilazo.yottaguard.timeclock.api.result;

public class BaseResult {
    public boolean successful;
    public String message;
    public int statusCode;
}
