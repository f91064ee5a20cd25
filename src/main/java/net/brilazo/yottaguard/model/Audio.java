/*
 * A Media subtype marked by type 2. Both constructors set that type, and the second also records
 * the given media state.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Audio extends Media {

    public Audio() {

        this.type = 2;
    }

    public Audio(MediaState mediaState) {

        this.type = 2;
        this.state = mediaState;
    }
}
