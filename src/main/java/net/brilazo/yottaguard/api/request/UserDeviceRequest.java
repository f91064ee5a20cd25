/*
 * A request whose public data field starts as a new DeviceTokenModel, so callers can fill it in
 * without first creating one.
 */
package net.brilazo.yottaguard.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.model.DeviceTokenModel;

public class UserDeviceRequest extends AbstractDataRequest {
    public DeviceTokenModel data = new DeviceTokenModel();
}
