/*
 * Audio media item: both constructors set the inherited type code to 2, and one also sets the
 * initial state.
 */
package net.brilazo.yottaguard.workorder.model;

import net.brilazo.yottaguard.enums.MediaState;
import net.brilazo.yottaguard.model.Media;

public class Audio extends Media {
    public Audio(){
        this.type = 2;
    }
    public Audio(final MediaState status){
        this.type = 2;
        this.state = status;
    }
}
