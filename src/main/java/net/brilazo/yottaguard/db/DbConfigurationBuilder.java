package net.brilazo.yottaguard.db;

import com.db4o.Db4oEmbedded;
import com.db4o.config.CommonConfiguration;
import com.db4o.config.EmbeddedConfiguration;

import net.brilazo.yottaguard.inspection.model.Inspection;
import net.brilazo.yottaguard.inspection.model.InspectionModel;
import net.brilazo.yottaguard.templatewo.model.WorkOrder;
import net.brilazo.yottaguard.templatewo.model.WorkOrderTemplate;

/**
 * The Db configuration builder builds the database configuration required for db4o database
 *
 */

public class DbConfigurationBuilder {

    /**
     * Gets the embedded configuration for the Db
     *
     * @return the db4o embedded configuration
     */
    public EmbeddedConfiguration getConfiguration() {
        // create a new configuration object
        EmbeddedConfiguration configuration = Db4oEmbedded.newConfiguration();
        // get the common configuration for embedded api
        CommonConfiguration config = configuration.common();
        // set the activation depth to retrieval the entire object graph in a
        // single transaction(cascadeOnActivate)
        config.activationDepth(12);

        // set the update depth to store the entire object graph in a single
        // transaction(cascadeOnUpdate)
        config.updateDepth(12);

        // true if db4o should use the reflector to call the constructor of an
        // object before loading any data into it
        config.callConstructors(true);

        // switch cascading updates and deletes on
        config.objectClass(Inspection.class).cascadeOnUpdate(true);
        // Cascading delete means removing an Inspection also deletes the objects it references, so
        // shared children must not be reachable from another stored root.
        config.objectClass(Inspection.class).cascadeOnDelete(true);

        // switch cascading updates and deletes on
        config.objectClass(WorkOrder.class).cascadeOnUpdate(true);
        // Deleting a WorkOrder with cascade removes its referenced members too; anything kept
        // elsewhere must not be shared with it.
        config.objectClass(WorkOrder.class).cascadeOnDelete(true);

        // switch cascading updates and deletes on
        config.objectClass(InspectionModel.class).cascadeOnUpdate(true);
        // Cascade settings apply per class, so each root type needs its own pair of calls.
        config.objectClass(InspectionModel.class).cascadeOnDelete(true);

        // switch cascading updates and deletes on
        config.objectClass(WorkOrderTemplate.class).cascadeOnUpdate(true);
        // Any new root type stored in the database needs the same pair of cascade calls to get
        // cascading behaviour.
        config.objectClass(WorkOrderTemplate.class).cascadeOnDelete(true);

        // The returned configuration is not opened here; the caller must pass it when opening the
        // database.
        return configuration;
    }

}
