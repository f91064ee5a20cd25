/*
 * Adds no fields; TimeClockBuilder sends it as a bodiless GET for pay periods.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetTimesheetPeriodsRequest extends AbstractDataRequest {

    public GetTimesheetPeriodsRequest() {
    }
}
