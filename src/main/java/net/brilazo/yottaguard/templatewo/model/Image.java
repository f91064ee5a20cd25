/*
 * Image attachment: its initializer sets type to 1 before either constructor body runs, and the
 * second constructor also stores the given state.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Image extends Media {
    {
        type = 1;
    }

    public Image() {

    }

    public Image(MediaState state) {
        this.state = state;
    }
}
