/*
 * A request that adds public strings for the current password, the new password and its
 * confirmation.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class ChangePasswordRequest extends AbstractDataRequest {
    public String currentPassword, newPassword, confirmPassword;
}
