/*
 * Attachment record with integer ids and float coordinates, carrying the upload's name, date,
 * uploader, content, notes, local path, duration, delete flag and question id.
 */
package net.brilazo.yottaguard.templatewo.model;

public class UploadAttachment {
    public int templateWorkOrderAttchmentId;
    public int templateWorkOrderId;
    public int attachmentStatusId;
    public int attachmentTypeId;
    public float longitude;
    public float latitude;
    public String attachmentName;
    public String uploadedDate;
    public int uploadedBy;
    public String uploadedAttachment;
    public String uploadedNotes;
    public boolean isDelete;
    public String localPath;
    public String duration;

    public int templateWorkOrderQuestionId;
}
