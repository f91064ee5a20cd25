/*
 * Carries an approveTimeSheet object, which TimeClockBuilder serializes whole as the JSON body
 * under APPROVE_TIMESHEET.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.timeclock.models.ApproveTimeSheet;

public class ApproveTimeSheetRequest extends AbstractDataRequest {

    public ApproveTimeSheet approveTimeSheet;

}
