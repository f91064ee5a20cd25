/*
 * Stand-in for db4o, written from its callers; not the real library.
 * Only the members that db/DbConfigurationBuilder and db/DbService call are here.
 */
package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

/**
 * Entry point: makes a configuration and opens the object file at a path with it.
 */
public class Db4oEmbedded {

    public static EmbeddedConfiguration newConfiguration() {
        return new EmbeddedConfiguration();
    }

    /**
     * Opens the file at the path, reading every object stored in it; a missing file (and its
     * missing parent folders) is created on the first commit.
     */
    public static ObjectContainer openFile(EmbeddedConfiguration config, String databaseFileName) {
        return new ObjectFile(config.common(), databaseFileName);
    }
}
