/*
 * Integer codes for attachment media kinds: image 1, audio 2, video 3.
 */
package net.brilazo.yottaguard.workorder.enums;

public class WorkOrderAttachmentType {
    public static final int IMAGE = 1;
    public static final int AUDIO = 2;
    public static final int VIDEO = 3;
}
