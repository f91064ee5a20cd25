/*
 * Plain data holder for one attachment's ids, uploaded location and name.
 */
package net.brilazo.yottaguard.pwo.model;

public class Attachment {

    public String id;

    public String attachmentId;

    public String uploadedAttachment;

    public String attachmentName;

}
