// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.function.Predicate;

/**
 * Inspections: the caller's lists per state and the active inspection models (table questions take
 * their list items and measurements from TemplateWoRoutes' ItemsList and ItemTypes). {svc} is the
 * app's service code: 1 inspections, 2 project inspections (records carry "service"); the models'
 * {type} is that code less one ("modelType"). Seed: "inspectionModels" [{accountId, modelType,
 * isActive, ...InspectionModel}], "inspections" [{accountId, service, flag, createdBy,
 * ...Inspection}] (flag 1 submitted, 2 pending approval, 3 re-inspection, 4 approved, 5 in
 * progress). A list answers the records without their question categories.
 */
final class InspectionRoutes {
    private final Store store;

    InspectionRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("GET", "Inspections/Get/{svc}", request -> list(request, i -> ownOrToApprove(request, i)));
        router.api("GET", "Inspections/GetSubmittedListByUserId/{svc}", request -> list(request, i -> own(request, i, 1, 2)));
        router.api("GET", "Inspections/GetPendingApprovals/{svc}", request -> list(request, i -> toApprove(request, i)));
        router.api("GET", "Inspections/GetApprovalsByUserId/{svc}", request -> list(request, i -> own(request, i, 4)));
        router.api("GET", "Inspections/GetReInspectionListByUserId/{svc}", request -> list(request, i -> own(request, i, 3)));
        router.api("GET", "Inspections/GetInProgressListByUserId/{svc}", request -> list(request, i -> own(request, i, 5)));
        router.api("GET", "AccountInspectionModels/V2/GetActiveAccountInspectionModels/{type}", this::models);
    }

    /** The caller's account's inspections of the service that pass the filter, without their categories. */
    private JsonArray list(Request request, Predicate<JsonObject> filter) {
        JsonArray found = new JsonArray();
        for (JsonObject inspection : store.where("inspections", "accountId", Integer.toString(request.accountId()))) {
            if (inspection.get("service").getAsString().equals(request.var("svc")) && filter.test(inspection)) {
                // in progress ones come whole: the app keeps them to go on answering
                if (inspection.get("flag").getAsInt() == 5) {
                    found.add(InspectionFlowRoutes.inFull(store, inspection));
                    continue;
                }
                JsonObject summary = inspection.deepCopy();
                summary.remove("accountQuestionCategories");
                found.add(summary);
            }
        }
        return found;
    }

    /** Created by the caller, in one of the flags. */
    private static boolean own(Request request, JsonObject inspection, int... flags) {
        if (inspection.get("createdBy").getAsInt() != request.userId()) {
            return false;
        }
        for (int flag : flags) {
            if (inspection.get("flag").getAsInt() == flag) {
                return true;
            }
        }
        return false;
    }

    /** Pending approval, for a caller with the pending right of the service. */
    private static boolean toApprove(Request request, JsonObject inspection) {
        JsonObject rights = request.profile().getAsJsonObject("2".equals(request.var("svc")) ? "pInsRights" : "inspectionRights");
        return inspection.get("flag").getAsInt() == 2 && rights != null && rights.get("pending").getAsInt() == 1;
    }

    /** Every list at once: the caller's own inspections on the server and those waiting for the caller's approval. */
    private static boolean ownOrToApprove(Request request, JsonObject inspection) {
        return own(request, inspection, 1, 2, 3, 4, 5) || toApprove(request, inspection);
    }

    private JsonArray models(Request request) {
        JsonArray found = new JsonArray();
        for (JsonObject model : store.where("inspectionModels", "accountId", Integer.toString(request.accountId()))) {
            if (model.get("modelType").getAsString().equals(request.var("type")) && Store.isTrue(model.get("isActive"))) {
                found.add(model);
            }
        }
        return found;
    }
}
