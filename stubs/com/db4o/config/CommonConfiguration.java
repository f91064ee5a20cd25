/*
 * Stand-in for db4o, written from its callers; not the real library.
 * Only the members that db/DbConfigurationBuilder calls are here, plus the readers the store uses.
 */
package com.db4o.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Depths, constructor use and per-class cascade settings of an object file.
 */
public class CommonConfiguration {

    private int updateDepth = 1;
    private boolean callConstructors;
    private final Map<Class<?>, ObjectClass> classes = new HashMap<>();

    /**
     * Kept for the caller's sake: this store always reads objects whole.
     */
    public void activationDepth(int depth) {
    }

    /**
     * How many levels of already stored objects a store() updates (1: the object's own fields).
     */
    public void updateDepth(int depth) {
        updateDepth = depth;
    }

    public int updateDepth() {
        return updateDepth;
    }

    /**
     * True: objects are read back through their no-argument constructor where they have one.
     */
    public void callConstructors(boolean flag) {
        callConstructors = flag;
    }

    public boolean callConstructors() {
        return callConstructors;
    }

    /**
     * The settings of one class (given as a Class).
     */
    public synchronized ObjectClass objectClass(Object clazz) {
        return classes.computeIfAbsent((Class<?>) clazz, c -> new ObjectClass());
    }
}
