/*
 * A request that wraps one UserTimeSlotsModel in the public model field, which stays null until a
 * caller assigns it.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.model.UserTimeSlotsModel;

public class UpdateUserTimeSlotRequest extends AbstractDataRequest {
    public UserTimeSlotsModel model;
}
