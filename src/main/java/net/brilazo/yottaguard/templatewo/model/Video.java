/*
 * Video attachment: its initializer sets type to 3 before either constructor body runs, and the
 * second constructor also stores the given state.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Video extends Media {
    {
        type = 3;
    }

    public Video() {

    }

    public Video(MediaState state) {
        this.state = state;
    }
}
