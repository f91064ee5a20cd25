/*
 * Abstract base shared by Image, Audio and Video. It holds storage and local paths, a name, a
 * location, a deleted flag and the ids that link the media to inspection attachments.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.enums.MediaState;

public abstract class Media implements IMedia {

    /**
     * Each subclass constructor sets this value: 1 for Image, 2 for Audio and 3 for Video.
     */
    public int type;
    public MediaState state;
    public String awsPath;
    public String attachmentName;
    public String localPath;
    public String id;
    public double latitude;
    public double longitude;

    public String inspectionAttachmentId;
    public String inspectionTableViewRowId;

    public String inspectionTableViewAttachmentId;
    public int inspectionAttachmentTypeId;
    public boolean isdeleted;


    public Media() {
        latitude = 0;
        longitude = 0;
    }
}
