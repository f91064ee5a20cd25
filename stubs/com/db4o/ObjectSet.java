/*
 * Stand-in for db4o, written from its callers; not the real library.
 */
package com.db4o;

import java.util.List;

/**
 * The result of a query.
 */
public interface ObjectSet<T> extends List<T> {
}
