// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The caller's account's active zones and sites (seed: "zones", "sites", each record with
 * "accountId" and "isActive").
 */
final class ZoneSiteRoutes {
    private final Store store;

    ZoneSiteRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("GET", "Zone/GetActiveZones", request -> active("zones", request.accountId()));
        router.api("GET", "Site/GetActiveSites", request -> active("sites", request.accountId()));
    }

    private JsonArray active(String collection, int accountId) {
        JsonArray found = new JsonArray();
        for (JsonObject record : store.where(collection, "accountId", Integer.toString(accountId))) {
            if (Store.isTrue(record.get("isActive"))) {
                found.add(record);
            }
        }
        return found;
    }
}
