/*
 * Shared fields of an attached image, audio or video file: ids, status and type codes, location,
 * upload details, local path, duration and links to a question or table row.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.model.IMedia;

public abstract class Media implements IMedia {

    /**
     * Set only by the subclass constructors that take a MediaState, so the no-argument
     * constructors leave it null.
     */
    public MediaState state;

    public String id;

    public int templateWorkOrderAttchmentId;

    public int templateWorkOrderId;

    public String attachmentStatusId;

    public String attachmentTypeId;

    public double latitude;

    public double longitude;

    public String attachmentName;

    public String uploadedDate;

    public String uploadedBy;

    public String uploadedAttachment;

    public String uploadedNotes;

    public boolean isDelete;

    public String localPath;

    /**
     * Set by each subclass initializer: 1 for Image, 2 for Audio, 3 for Video.
     */
    public int type;

    public String duration;

    public int templateWorkOrderQuestionId;

    public String templateWorkOrderTableViewRowId;

    public String templateWorkOrderTableRowAttchmentId;
}
