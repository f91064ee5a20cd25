/*
 * Looks up a stored Site by its siteId field and deletes all stored Site rows, through the
 * dbService inherited from DbController.
 */
package net.brilazo.yottaguard.timeclock.controller;

import android.content.Context;

import net.brilazo.yottaguard.db.DbController;
import net.brilazo.yottaguard.timeclock.models.Site;

public class SiteController extends DbController {

    public SiteController(Context context) {
        super(context);
    }

    public Site getSite(String siteId) {
        return dbService.getResultById(Site.class, "siteId", siteId);
    }

    public void clear() {
        dbService.delete(Site.class);
    }
}
