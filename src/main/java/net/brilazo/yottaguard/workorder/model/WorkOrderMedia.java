/*
 * Groups a work order's images, videos and audio. Each group starts as an empty instance rather
 * than null.
 */
package net.brilazo.yottaguard.workorder.model;

public class WorkOrderMedia {
    public WorkOrderImage images = new WorkOrderImage();
    public WorkOrderVideo videos = new WorkOrderVideo();
    public WorkOrderAudio audios = new WorkOrderAudio();
}
