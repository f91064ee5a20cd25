/*
 * Plain record of a named geofence: a center point, a radius and an expiry, tied to a site.
 */
package net.brilazo.yottaguard.timeclock.models;

import net.brilazo.yottaguard.db.DbEntity;

public class GeoLocation implements DbEntity<Object> {
    public String geoLocationId;
    public String siteId;
    public String name;
    public double latitude;
    public double longitude;
    public float geoRadius;
    public long expires;

    public GeoLocation() {
    }

    public GeoLocation(String geoLocationId, String siteId, String name, double latitude, double longitude, int radius, int expires) {
        this.geoLocationId = geoLocationId;
        this.siteId = siteId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // A radius of 0 falls back to 100: radius 0 gives geoRadius 100.0, and radius 50 stays
        // 50.0.
        this.geoRadius = radius == 0 ? 100 : radius;
        // An expiry of 0 is stored as -1, and any other value is kept as a long.
        this.expires = expires == 0 ? -1 : expires;
    }
}
