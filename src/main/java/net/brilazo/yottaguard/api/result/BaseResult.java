/*
 * A base result that holds a message, a numeric status code and a success flag as public fields.
 */
package net.brilazo.yottaguard.api.result;

public class BaseResult{
    public String message;
    public int statusCode;
    public boolean successful;
}
