/*
 * One email address entry within a group, with who last updated it and when.
 */
package net.brilazo.yottaguard.model;

public class GroupEmail {
    public int groupEmailId;
    public int groupId;
    public String emailId;
    public int lastUpdatedBy;
    public String lastUpdatedDate;
}
