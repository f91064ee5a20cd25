/*
 * Named email group for a site, holding its GroupEmail entries along with default and selection
 * flags.
 */
package net.brilazo.yottaguard.model;

import java.util.List;

public class GroupEmailList {
    public int groupId;
    public String groupName;
    public boolean isDefaultGroup;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public int siteId;
    public boolean isGroupSelected;
    /**
     * Stays null until assigned, so check it before iterating.
     */
    public List<GroupEmail> emailIds = null;
}
