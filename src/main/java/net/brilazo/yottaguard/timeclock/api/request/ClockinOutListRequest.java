/*
 * Carries a list of clock events that TimeClockBuilder posts together as a single JSON array under
 * ALL_CLOCK_IN_OUT.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import java.util.List;

import net.brilazo.yottaguard.timeclock.models.Clock;

public class ClockinOutListRequest extends AbstractDataRequest {

    public List<Clock> clockinout;
}
