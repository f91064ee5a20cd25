/*
 * Stand-in for db4o, written from its callers; not the real library.
 * Only the members that db/DbConfigurationBuilder calls are here.
 */
package com.db4o.config;

/**
 * The configuration of an embedded object file.
 */
public class EmbeddedConfiguration {

    private final CommonConfiguration common = new CommonConfiguration();

    public CommonConfiguration common() {
        return common;
    }
}
