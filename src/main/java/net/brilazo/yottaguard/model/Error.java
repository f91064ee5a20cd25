/*
 * Holds an error code, its description and a message as three strings.
 */
package net.brilazo.yottaguard.model;

public class Error {
    public String error;
    public String error_description;
    public String message;
}
