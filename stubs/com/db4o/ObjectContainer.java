/*
 * Stand-in for db4o, written from its callers; not the real library.
 * Only the members that db/DbService calls are here.
 */
package com.db4o;

/**
 * An open object database.
 */
public interface ObjectContainer {

    /**
     * Stores the object and every object reachable from it; storing a stored object again updates
     * it (to the update depth, or fully for classes configured with cascadeOnUpdate).
     */
    void store(Object obj);

    /**
     * All stored objects of the class and its subclasses, in the order they were first stored.
     */
    <T> ObjectSet<T> query(Class<T> clazz);

    /**
     * Removes a stored object (and what it reaches, for classes configured with cascadeOnDelete).
     */
    void delete(Object obj);

    /**
     * Activates the object's fields to the depth; objects in this store are always read whole.
     */
    void activate(Object obj, int depth);

    /**
     * Writes every change since the last commit to the file.
     */
    void commit();

    /**
     * Commits and closes the file.
     */
    boolean close();
}
