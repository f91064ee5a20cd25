/*
 * Wraps a single email string for a forgot-password request.
 */
package net.brilazo.yottaguard.model;

public class ForgotPasswordModel {

    public String email;

}
