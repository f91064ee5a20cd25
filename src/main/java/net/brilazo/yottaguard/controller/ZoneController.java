/*
 * Manages Zone records in the local store through the inherited dbService. Zones can be saved,
 * fetched, and deleted singly or as a batch.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.Zone;

public class ZoneController extends DbController {

    public ZoneController(Context mContext) {
        super(mContext);
    }

    public void saveZone(Zone zone) {
        dbService.save(zone);
    }

    /**
     * Matches on the zoneId column and returns whatever dbService yields for that id.
     */
    public Zone getZone(String zoneId) {
        return dbService.getResultById(Zone.class, "zoneId", zoneId);
    }

    public List<Zone> getAllZones() {
        return dbService.getResults(Zone.class);
    }

    public void deleteZone(Zone zone) {
        dbService.deleteObject(zone);
    }

    public void saveZones(List<Zone> zones) {
        dbService.save(zones);
    }

    public void deleteAllZones() {
        dbService.delete(Zone.class);
    }
}
