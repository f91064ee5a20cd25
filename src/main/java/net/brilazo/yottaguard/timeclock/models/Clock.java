/*
 * Plain record of one clock reading: terminal, position, geolocation id, shift, job title and
 * employee.
 */
package net.brilazo.yottaguard.timeclock.models;

import com.google.gson.annotations.SerializedName;

import net.brilazo.yottaguard.db.DbEntity;

public class Clock implements DbEntity<Object> {
    public String terminalId;
    public double latitude;
    public double longitude;
    public String geoLocationId;
    /**
     * Gson reads and writes this field under the JSON key utcDateTime.
     */
    @SerializedName("utcDateTime")
    public String timeStamp;
    public int siteLevelShiftId;
    public int jobTitleId;
    public String employeeId;
    /**
     * Gson maps this field to the JSON key timeClockReadingTypeId.
     */
    @SerializedName("timeClockReadingTypeId")
    public int clockInOut;
}
