/*
 * Holds application-level storage settings as a persistable DbEntity with no behavior: an AWS key
 * pair, a bucket name, and the application's id and name.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class ApplicationEssentials implements DbEntity<Object> {
    public int applicationEssentialId;
    public String awsSecretKey;
    public String awsAccessKey;
    public String bucketName;
    public int applicationId;
    public String applicationName;
}
