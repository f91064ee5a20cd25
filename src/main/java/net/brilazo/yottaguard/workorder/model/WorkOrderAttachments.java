/*
 * Holds one attachment of a work order: its ids, the uploaded content as a string, the uploader
 * and the date.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderAttachments {
    public String attchmentId;
    public String workOrderId;
    public String attachmentTypeId;
    public String attachmentStatusId;
    public String uploadedAttachment;
    public String uploadedBy;
    public String uploadedDate;
}
