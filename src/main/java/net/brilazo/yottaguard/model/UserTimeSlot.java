/*
 * Persistable record of one user's time in and time out at a site, with a flag for whether it has
 * been synced.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

/**
 * Represents user work hours at a site
 */
public class UserTimeSlot implements DbEntity<Object> {

    public boolean isDataSync;
    public String id;
    public String userId;
    public String siteId;
    public String timeIn;
    public String timeOut;

    public UserTimeSlot() {

        isDataSync = false;
    }

    /**
     * isDataSync is not set here, but it still starts false as a boolean default, matching the
     * no-argument constructor.
     */
    public UserTimeSlot(String userId, String siteId) {

        this.userId = userId;
        this.siteId = siteId;
    }
}
