/*
 * Persistable user profile: name parts, contact, roles, default zone, per-module rights objects,
 * email and time clock permissions, a geofence flag, storage settings and display literals.
 * getProfileName is the only method, and it builds a display name from the three name fields.
 */
package net.brilazo.yottaguard.model;

import java.util.ArrayList;

import net.brilazo.yottaguard.db.DbEntity;
import net.brilazo.yottaguard.inspection.model.InspectionRights;
import net.brilazo.yottaguard.inspection.model.YottaLiterals;
import net.brilazo.yottaguard.projectInspections.model.ProjectInspectionRights;
import net.brilazo.yottaguard.pwo.model.ProjectRights;
import net.brilazo.yottaguard.templatewo.model.TemplateWorkOrderRights;
import net.brilazo.yottaguard.workorder.model.WorkOrderRights;

public class UserProfile implements DbEntity<Object> {
    public int userId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String phoneNumber;
    public String email;
    public String lastUpdatedDate;
    public int defaultZoneId;
    public boolean defaultInspectionNameRequired;
    public ArrayList<String> roles;
    public String profilePicture;
    public String localProfilePic;
    public int accountId;
    public WorkOrderRights workOrderRights;
    public TemplateWorkOrderRights templateWORights;
    public ProjectRights pwoRights;
    public boolean needGeofence;
    public ApplicationEssentials applicationEssentials;
    public InspectionRights inspectionRights;
    /**
     * Only this rights object and literals are created up front. The other rights fields and
     * applicationEssentials stay null until assigned.
     */
    public ProjectInspectionRights pInsRights = new ProjectInspectionRights();
    public int timeClockRights;
    public int allowExternalEmails;
    public int allowGroupEmails;
    /**
     * Starts at 1, while allowExternalEmails, allowGroupEmails and timeClockRights default to 0.
     */
    public int allowUserEmails = 1;
    public YottaLiterals literals = new YottaLiterals();

    public UserProfile() {
    }

    /**
     * Joins the name parts with single spaces; a missing middle name is left out, so firstName
     * "A", middleName null and lastName "B" gives "A B".
     */
    public String getProfileName() {
        // %s prints null for a missing first or last name. For example, firstName "A", middleName
        // "M" and lastName null gives "A M null".
        return String.format("%s %s", firstName, middleName == null ? lastName : middleName + " " + lastName);
    }
}
