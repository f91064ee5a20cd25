/*
 * Persistable geofence point for a site, made up of an id, a name, coordinates, a radius and an
 * expiry.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class GeoLocation implements DbEntity<Object> {
    public String siteId;
    public String name;
    public double latitude;
    public double longitude;
    public float geoRadius;
    public long expires;

    public GeoLocation(String siteId, String name, double latitude, double longitude, int geoRadius, int expires) {
        this.siteId = siteId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        // A zero radius falls back to 100, so a radius argument of 0 stores 100f. Any other value,
        // negative ones included, is kept as given.
        this.geoRadius = (geoRadius == 0) ? 100 : geoRadius;
        // A zero expiry is stored as -1. Any other value is widened from int to long unchanged, so
        // an argument of 5 stores 5L.
        this.expires = (expires == 0) ? -1 : expires;
    }
}
