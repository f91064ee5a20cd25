/*
 * Bundles image, video and audio sets, each created with empty before and after lists.
 */
package net.brilazo.yottaguard.templatewo.model;

public class WorkOrderMedia {
    public WorkOrderImage images = new WorkOrderImage();
    public WorkOrderVideo videos = new WorkOrderVideo();
    public WorkOrderAudio audios = new WorkOrderAudio();
}
