/*
 * Holds the latest clock reading with optional shift, job and work-plan details. It can be built
 * from raw values or from a Clock.
 */
package net.brilazo.yottaguard.timeclock.models;

import net.brilazo.yottaguard.db.DbEntity;

public class LastClock implements DbEntity<Object> {
    public long profileId;
    public String siteId;
    public String timeStamp;
    public int siteLevelShiftId;
    public int jobTitleId;
    public int clockInOut;
    public Shift shift;
    public Job job;
    public WorkPlan plan;

    public LastClock(String timeStamp, int siteLevelShiftId, int jobTitleId, int clockInOut) {
        this.timeStamp = timeStamp;
        this.siteLevelShiftId = siteLevelShiftId;
        this.jobTitleId = jobTitleId;
        this.clockInOut = clockInOut;
    }

    /**
     * Takes only the timestamp, shift, job title and reading type. profileId, siteId, shift, job
     * and plan keep their default values.
     */
    public LastClock(Clock clock) {
        this.timeStamp = clock.timeStamp;
        this.siteLevelShiftId = clock.siteLevelShiftId;
        this.jobTitleId = clock.jobTitleId;
        this.clockInOut = clock.clockInOut;
    }
}
