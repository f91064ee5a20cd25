/*
 * Stand-in for db4o, written from its callers; not the real library.
 * Only the members that db/DbConfigurationBuilder calls are here, plus the readers the store uses.
 */
package com.db4o.config;

/**
 * Cascade settings of one class.
 */
public class ObjectClass {

    private boolean cascadeOnUpdate;
    private boolean cascadeOnDelete;

    /**
     * True: storing an object of this class again updates everything it reaches.
     */
    public void cascadeOnUpdate(boolean flag) {
        cascadeOnUpdate = flag;
    }

    public boolean cascadeOnUpdate() {
        return cascadeOnUpdate;
    }

    /**
     * True: deleting an object of this class deletes everything it reaches.
     */
    public void cascadeOnDelete(boolean flag) {
        cascadeOnDelete = flag;
    }

    public boolean cascadeOnDelete() {
        return cascadeOnDelete;
    }
}
