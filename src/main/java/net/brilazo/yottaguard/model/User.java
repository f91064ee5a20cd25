/*
 * User account record covering name parts, login details, contact, lockout and two-factor
 * settings, account id, profile pictures and roles.
 */
package net.brilazo.yottaguard.model;

public class User {

    public int lastUpdatedBy;
    public String lastUpdatedDate;
    public int userId;
    public String firstName;
    public String middleName;
    public String lastName;
    public String email;
    public String userName;
    public String passwordHash;
    public String securityStamp;
    public String phoneNumber;
    public boolean phoneNumberConfirmed;
    public boolean emailConfirmed;
    public String lockoutEndDateUtc;
    public boolean lockoutEnabled;
    public int accessFailedCount;
    public boolean twoFactorEnabled;
    public int accountId;
    public String webProfilePicture;
    public boolean isActive;
    public boolean isSystemUser;
    public int defaultZoneId;
    public String profilePicture;
    /**
     * Roles are int ids here, while UserProfile keeps its roles as a list of strings.
     */
    public int[] roles;
    /**
     * Defaults to false until it is set.
     */
    public boolean isUserSelected;

}
