/*
 * A Media subtype marked by type 3. The second constructor also records the given state.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Video extends Media {

    public Video() {
        this.type = 3;
    }

    public Video(MediaState mediaState) {
        this.type = 3;
        this.state = mediaState;
    }
}
