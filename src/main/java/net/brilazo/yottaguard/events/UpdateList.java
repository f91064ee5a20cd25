/*
 * Event object that carries one public localUpdate flag, which its constructor sets.
 */
package net.brilazo.yottaguard.events;

/**
 * Class represents the Event of updating site list.
 */
public class UpdateList {
    public boolean localUpdate;
    public UpdateList (boolean localUpdate){
        this.localUpdate=localUpdate;
    }
}
