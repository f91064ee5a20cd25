/*
 * Holds the current password, new password and confirmation for a password change request.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

/**
 * Change Password request
 */

public class ChangePasswordRequest extends AbstractDataRequest {

    public String currentPassword;
    public String newPassword;
    public String confirmPassword;
}
