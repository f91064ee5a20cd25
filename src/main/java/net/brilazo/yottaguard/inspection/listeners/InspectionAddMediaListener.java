/*
 * Callback contract with one no-argument method per media kind: picture, video and voice.
 */
package net.brilazo.yottaguard.inspection.listeners;

public interface InspectionAddMediaListener {
    void onAddPicture();
    void onAddVideo();
    void onAddVoice();
}
