/*
 * Image media item: both constructors set the inherited type code to 1, and one also sets the
 * initial state.
 */
package net.brilazo.yottaguard.workorder.model;

import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.model.Media;

public class Image extends Media {
    public Image() {
        this.type = 1;
    }

    public Image(final MediaState status){
        this.type = 1;
        this.state = status;
    }
}
