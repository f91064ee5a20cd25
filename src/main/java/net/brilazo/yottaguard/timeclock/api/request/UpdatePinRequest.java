/*
 * Adds no fields and carries only what the base request defines.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class UpdatePinRequest extends AbstractDataRequest {

}
