/*
 * Persistable zone with an id and a description; its toString returns only the description, or
 * null if that is unset.
 */
package net.brilazo.yottaguard.model;

import net.brilazo.yottaguard.db.DbEntity;

public class Zone implements DbEntity<Object> {
    public String zoneId;
    public String description;

    @Override
    public String toString() {
        super.toString();
        return description;
    }
}
