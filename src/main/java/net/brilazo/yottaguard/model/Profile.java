/*
 * Resident profile holding unit, lease, resident status and contact details as public fields.
 */
package net.brilazo.yottaguard.model;

public class Profile {

    public String name;
    public String unitId;
    public String unitNumber;
    public String leaseTypeId;
    public String leaseStatus;
    public boolean isLeaseSigned;
    public String leaseId;
    /**
     * The dates here (lastUpdatedDate, lease start, lease end, lease signed and move-in) are
     * longs. Ids and statuses are strings, often paired as an id and a text, such as
     * residentTypeId with residentType.
     */
    public long lastUpdatedDate;
    public String residentTypeId;
    public String residentType;
    public String leaseTermId;
    public String leaseTerm;
    public String residentStatus;
    public long leaseStartDate;
    public long leaseEndDate;
    public String tenantUnitId;
    public String mobile;
    public String leaseStatusId;
    public String userId;
    public String dBAName;
    public String dBAId;
    public String residentStatusId;
    public String LeaseType;
    public String daytimePhone;
    public String eveningPhone;
    public String email;
    public String otherPhone;
    public long leaseSignedDate;
    public long moveInDate;


}
