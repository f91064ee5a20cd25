package net.brilazo.yottaguard.model;

/**
 * Marker Interface for representing media in this application (image, video, audio)
 */
public interface IMedia {

}
