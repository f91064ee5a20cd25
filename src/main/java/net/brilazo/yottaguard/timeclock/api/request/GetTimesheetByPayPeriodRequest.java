/*
 * Both ids are placed into the timesheet details URL by TimeClockBuilder.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

public class GetTimesheetByPayPeriodRequest extends AbstractDataRequest {

    public long payPeriodId;
    public int siteShiftLevelId;

}
