/*
 * Groups images, audios and videos into three separate typed lists.
 */
package net.brilazo.yottaguard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents all the attachments (image, videos, audios)
 */
public class Attachments {

    public List<Image> images;
    public List<Audio> audios;
    public List<Video> videos;

    /**
     * All three lists start empty rather than null, so callers can add to them or iterate them
     * without null checks.
     */
    public Attachments() {
        images = new ArrayList<>();
        audios = new ArrayList<>();
        videos = new ArrayList<>();
    }
}
