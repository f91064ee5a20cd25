/*
 * Carries the current password, the new password and its confirmation as three strings; nothing
 * here checks that they match.
 */
package net.brilazo.yottaguard.model;

public class ChangePasswordModel {
    public String currentPassword;
    public String newPassword;
    public String confirmNewPassword;
}
