/*
 * Adds no fields of its own. TimeClockBuilder dispatches it under GET_PROFILE.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class AccountRequest extends AbstractDataRequest {

}
