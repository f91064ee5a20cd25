/*
 * Carries one clock event, which TimeClockBuilder serializes and posts under CLOCK_IN_OUT.
 */
package net.brilazo.yottaguard.timeclock.api.request;

import com.generaldevelopers.android.api.base.requests.AbstractDataRequest;

import net.brilazo.yottaguard.timeclock.models.Clock;

public class ClockinOutRequest extends AbstractDataRequest {

    public Clock clockinout;
}
