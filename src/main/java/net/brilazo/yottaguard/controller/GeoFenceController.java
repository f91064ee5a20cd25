/*
 * Stores and retrieves GeoLocation records in the local store through the inherited dbService.
 * Records are keyed by site, can be saved singly or in batches, and can be removed one object at a
 * time or all together.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.GeoLocation;

public class GeoFenceController extends DbController {

    public GeoFenceController(Context mContext) {
        super(mContext);
    }

    public void saveGeoFence(GeoLocation geoLocation) {
        dbService.save(geoLocation);
    }

    /**
     * Matches on the siteId column and returns one GeoLocation, whatever dbService yields when
     * nothing matches.
     */
    public GeoLocation getGeoLocationBySite(String siteId) {
        return dbService.getResultById(GeoLocation.class, "siteId", siteId);
    }

    public List<GeoLocation> getAllGeoLocations() {
        return dbService.getResults(GeoLocation.class);
    }

    /**
     * deleteObject removes only this record, whereas deleteAllGeoLocations clears every
     * GeoLocation row.
     */
    public void deleteGeoLocation(GeoLocation location) {
        dbService.deleteObject(location);
    }

    public void saveGeoLocations(List<GeoLocation> locations) {
        dbService.save(locations);
    }

    public void deleteAllGeoLocations() {
        dbService.delete(GeoLocation.class);
    }

}
