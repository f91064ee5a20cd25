package net.brilazo.yottaguard.db;

/**
 * The interface {@link DbEntity} defines the entity that can save in the
 * database inheriting directly from the DbEntity interface
 */

public interface DbEntity<T> {

}
