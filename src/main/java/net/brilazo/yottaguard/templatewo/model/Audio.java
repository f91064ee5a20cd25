/*
 * Audio attachment: its initializer sets type to 2 before either constructor body runs, and the
 * second constructor also stores the given state.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.enums.MediaState;

public class Audio extends Media {
    {
        type = 2;
    }

    public Audio() {

    }

    public Audio(MediaState state) {
        this.state = state;
    }

}
