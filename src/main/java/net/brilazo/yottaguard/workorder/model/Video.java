/*
 * Video media item: both constructors set the inherited type code to 3, and one also sets the
 * initial state.
 */
package net.brilazo.yottaguard.workorder.model;

import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.model.Media;

public class Video extends Media {
    public Video(){
        this.type = 3;
    }
    public Video(final MediaState status){
        this.type = 3;
        this.state = status;
    }
}
