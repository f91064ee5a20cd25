/*
 * A Media subtype marked by type 1. The second constructor also records the given state.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Image extends Media {

    public Image() {

        this.type = 1;
    }

    public Image(MediaState state) {

        this.type = 1;
        this.state = state;
    }
}
