/*
 * Pairs a user id string with the last login time, held as a long.
 */
package net.brilazo.yottaguard.model;

public class Login {
    public String userId;
    public long lastLoginDate;
}
