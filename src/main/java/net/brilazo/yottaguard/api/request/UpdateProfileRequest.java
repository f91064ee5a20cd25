/*
 * A request that wraps one UserProfile in a public field, which stays null until a caller sets it.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.model.UserProfile;

public class UpdateProfileRequest extends AbstractDataRequest {
    public UserProfile userProfile;
}
