/*
 * Reads a stored GeoLocation by its geoLocationId field and clears the whole GeoLocation table,
 * using the dbService inherited from DbController.
 */
package net.brilazo.yottaguard.timeclock.controller;

import android.content.Context;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.timeclock.models.GeoLocation;

public class GeoLocationController extends DbController {

    public GeoLocationController(Context context) {
        super(context);
    }

    public GeoLocation getGeoLocation(String geoLocationId) {
        return dbService.getResultById(GeoLocation.class, "geoLocationId", geoLocationId);
    }


    public void clear() {
        dbService.delete(GeoLocation.class);
    }
}
