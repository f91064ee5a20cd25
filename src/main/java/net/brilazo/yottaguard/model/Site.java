/*
 * Persistable site record with address, contact, zone, time zone and location. Almost every field
 * is a string, including latitude, longitude and isActive.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class Site implements DbEntity<Object> {

    public String siteId;
    public String description;
    public String addressLine1;
    public String addressLine2;
    public String phoneNumber;
    public String fax;
    public String zipCode;
    public String zoneId;
    public String email;
    public String displayOrder;
    public String stateCode;
    public String timeZone;
    public String isActive;
    public String lastUpdatedBy;
    public String lastUpdatedDate;
    public String city;
    public String latitude;
    public String longitude;
    /**
     * Defaults to 100 unless overwritten, the same value GeoLocation substitutes for a zero
     * radius.
     */
    public int radius = 100;

    public Site() {

    }

    /**
     * Returns description, so a Site rendered as text shows only that value, or null if it is
     * unset.
     */
    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
