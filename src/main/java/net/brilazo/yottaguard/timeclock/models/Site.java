/*
 * Plain record of a site with its departments, geofences and work plans.
 */
package net.brilazo.yottaguard.timeclock.models;

import java.util.ArrayList;
import java.util.List;

import net.brilazo.yottaguard.db.DbEntity;

public class Site implements DbEntity<Object> {
    public String siteId;
    public String siteName;
    public List<Department> departments;
    public List<GeoLocation> geoFences;
    public List<WorkPlan> workPlans;

    /**
     * Starts geoFences and workPlans as empty lists, while departments stays null.
     */
    public Site() {
            this.geoFences = new ArrayList<>();
            this.workPlans = new ArrayList<>();
        }

    /**
     * This constructor leaves all three lists null.
     */
    public Site(String siteId, String siteName) {
        this.siteId = siteId;
        this.siteName = siteName;
    }
}
