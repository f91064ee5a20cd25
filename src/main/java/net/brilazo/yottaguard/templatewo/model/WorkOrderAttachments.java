/*
 * Attachment record whose ids, status, type and uploader are strings, with double coordinates and
 * the upload's name, date and content.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderAttachments {
    public String templateWorkOrderAttchmentId;
    public String templateWorkOrderId;
    public String attachmentStatusId;
    public String attachmentTypeId;
    public double longitude;
    public double latitude;
    public String attachmentName;
    public String uploadedDate;
    public String uploadedBy;
    public String uploadedAttachment;
}
