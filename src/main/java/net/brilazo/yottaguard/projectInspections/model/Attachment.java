/*
 * Plain data holder for one file attached to a project inspection.
 */
package net.brilazo.yottaguard.projectInspections.model;

public class Attachment {
    public String id;
    public String attachmentId;
    public String attachmentName;
    public String uploadedAttachment;
}
