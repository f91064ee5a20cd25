/*
 * Manages Site records in the local store through the inherited dbService. Sites can be saved,
 * read, and deleted singly or in bulk, and listed by zone.
 */
package net.brilazo.yottaguard.controller;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.model.Site;

public class SiteController extends DbController {

    public SiteController(Context mContext) {
        super(mContext);
    }

    public void saveSite(Site site) {
        dbService.save(site);
    }

    public Site getSite(String siteId) {
        return dbService.getResultById(Site.class, "siteId", siteId);
    }

    public List<Site> getAllSites() {
        return dbService.getResults(Site.class);
    }

    public void deleteSite(Site site) {
        dbService.deleteObject(site);
    }

    public void saveSites(List<Site> sites) {
        dbService.save(sites);
    }

    public void deleteAllSites() {
        dbService.delete(Site.class);
    }

    /**
     * Queries sites by their zoneId column. A null or empty result becomes a new empty list, so
     * callers can iterate without a null check.
     */
    public List<Site> getSitesByZone(String zoneId) {
        List<Site> list = dbService.getResultsById(Site.class, "zoneId", zoneId);
        if (list == null || list.size() <= 0) {
            list = new ArrayList<>();
        }
        return list;
    }

}
