/*
 * A DbEntity record pairing an item type id with its description under an account.
 */
package net.brilazo.yottaguard.templatewo.model;

import net.brilazo.yottaguard.db.DbEntity;

public class MeasurementTypes implements DbEntity<Object> {
    public String itemTypeId;
    public String description;
    public String accountId;
}
