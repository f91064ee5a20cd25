// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * The inspection workflow after the answers are in: save (in progress), submit, approve, send back
 * for re-inspection, return, delete, change the site, one inspection in full and its activity
 * history. Each step changes the inspection's flag in "inspections" (the app's InspectionType:
 * 2 pending approval, 3 re-inspection, 4 approved, 5 in progress) and is written to
 * "inspectionActivities" [{inspectionActivityId, inspectionId, recordedDate, recordedBy,
 * recordedByName, workFlowStepName, workFlowStatusName, flag, notes}]. A sent inspection must
 * refer only to media and signatures already stored in the S3 stand-in.
 */
final class InspectionFlowRoutes {
    private static final int PENDING_APPROVAL = 2;
    private static final int RE_INSPECTION = 3;
    private static final int APPROVED = 4;
    private static final int IN_PROGRESS = 5;
    /** InspectionActivity.flag as the app's notes dialog sends it. */
    private static final int STEP_RE_INSPECT = 2;
    private static final int STEP_RETURN = 3;

    private final Store store;

    InspectionFlowRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("POST", "Inspections/InsertInspection", this::insert);
        router.api("POST", "Inspections/UpdateInspection", this::update);
        router.api("POST", "Inspections/ApproveInspection", this::approve);
        router.api("POST", "InspectionActivity", this::reInspect);
        router.api("PUT", "Inspections/SendBackInspection", this::sendBack);
        router.api("PUT", "Inspections/Delete/{id}", this::delete);
        router.api("POST", "Inspections/UpdateSiteDetails", this::updateSite);
        router.api("GET", "Inspections/GetInspectionDetails/{id}", this::details);
        router.api("GET", "InspectionActivity/{id}", this::history);
    }

    /** Submit: the sent inspection (new, or the caller's own in progress) goes for approval. */
    private Object insert(Request request) throws ApiException {
        JsonObject sent = checked(request);
        if (Store.isTrue(sent.get("isSignatureRequired")) && isBlank(sent, "siteInchargeSignature")) {
            throw new ApiException(400, "The site in-charge signature is required.");
        }
        JsonObject record = save(request, sent, PENDING_APPROVAL);
        step(request, record, "Submit", sent.get("notes"));
        return record;
    }

    /** Save to the server: the inspection stays with its creator, in progress. */
    private Object update(Request request) throws ApiException {
        JsonObject record = save(request, checked(request), IN_PROGRESS);
        step(request, record, "Save", null);
        JsonObject result = Reply.baseResult("Inspection saved.");
        result.add("data", record);
        return result;
    }

    /** Approve a pending inspection with the approver's answers and notes. */
    private Object approve(Request request) throws ApiException {
        JsonObject sent = checked(request);
        JsonObject record = pending(request, sent.get("inspectionId"));
        if (isBlank(sent, "notes")) {
            throw new ApiException(400, "Notes are required.");
        }
        record.add("accountQuestionCategories", sent.get("accountQuestionCategories"));
        record.addProperty("isHavingFailedQuestions", hasFailedQuestions(record));
        record.add("notes", sent.get("notes"));
        record.addProperty("flag", APPROVED);
        step(request, record, "Approve", sent.get("notes"));
        return record;
    }

    /** Send a pending inspection back for re-inspection (InspectionActivity flag 2). */
    private Object reInspect(Request request) throws ApiException {
        return move(request, STEP_RE_INSPECT, RE_INSPECTION, "Re-inspect");
    }

    /** Return a pending inspection to its creator, in progress (InspectionActivity flag 3). */
    private Object sendBack(Request request) throws ApiException {
        return move(request, STEP_RETURN, IN_PROGRESS, "Return");
    }

    private Object move(Request request, int stepFlag, int flag, String stepName) throws ApiException {
        JsonObject activity = request.jsonObject();
        if (activity.get("flag") == null || activity.get("flag").getAsInt() != stepFlag) {
            throw new ApiException(400, "Unknown workflow step.");
        }
        if (isBlank(activity, "notes")) {
            throw new ApiException(400, "Notes are required.");
        }
        JsonObject record = pending(request, activity.get("inspectionId"));
        record.addProperty("flag", flag);
        record.add("notes", activity.get("notes"));
        step(request, record, stepName, activity.get("notes"));
        return Reply.baseResult(stepName + " recorded.");
    }

    /** Deletes the caller's own inspection in progress. */
    private Object delete(Request request) throws ApiException {
        JsonObject record = existing(request, request.var("id"));
        if (record.get("createdBy").getAsInt() != request.userId() || record.get("flag").getAsInt() != IN_PROGRESS) {
            throw new ApiException(403, "Only your own inspections in progress can be deleted.");
        }
        store.list("inspections").remove(record);
        return Reply.baseResult("Inspection deleted.");
    }

    /** Moves a pending inspection to another active site of the account. */
    private Object updateSite(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject record = existing(request, text(sent.get("inspectionId")));
        if (record.get("flag").getAsInt() != PENDING_APPROVAL || !hasRight(request, record, "updateSite")) {
            throw new ApiException(403, "You may not change the site of this inspection.");
        }
        JsonObject site = store.find("sites", "siteId", text(sent.get("siteId")));
        if (site == null || site.get("accountId").getAsInt() != request.accountId() || !Store.isTrue(site.get("isActive"))) {
            throw new ApiException(400, "No active site " + text(sent.get("siteId")) + " exists.");
        }
        JsonObject zone = store.find("zones", "zoneId", site.get("zoneId").getAsString());
        String from = text(record.get("site"));
        record.add("siteId", site.get("siteId"));
        record.add("site", site.get("description"));
        record.add("zoneId", site.get("zoneId"));
        record.add("zone", zone == null ? null : zone.get("description"));
        step(request, record, "Site change", new JsonPrimitive("Site changed from " + from + " to "
                + site.get("description").getAsString() + "."));
        return Reply.baseResult("Site updated.");
    }

    private Object details(Request request) throws ApiException {
        return inFull(store, existing(request, request.var("id")));
    }

    /**
     * A copy of the inspection with its questions (a record kept without them gets its model's
     * questions) and whether any of them was failed.
     */
    static JsonObject inFull(Store store, JsonObject inspection) {
        JsonObject record = inspection.deepCopy();
        if (!record.has("accountQuestionCategories") || record.get("accountQuestionCategories").isJsonNull()) {
            JsonObject model = store.find("inspectionModels", "accountInspectionModelId", text(record.get("accountInspectionModelId")));
            record.add("accountQuestionCategories", model == null ? new JsonArray() : model.get("accountQuestionCategories").deepCopy());
        }
        record.addProperty("isHavingFailedQuestions", hasFailedQuestions(record));
        return record;
    }

    private static boolean hasFailedQuestions(JsonObject inspection) {
        for (JsonElement category : array(inspection, "accountQuestionCategories")) {
            for (JsonElement question : array(category.getAsJsonObject(), "accountQuestions")) {
                if (Store.isTrue(question.getAsJsonObject().get("isFailedQuestion"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private Object history(Request request) throws ApiException {
        existing(request, request.var("id"));
        JsonArray steps = new JsonArray();
        for (JsonObject step : store.where("inspectionActivities", "inspectionId", request.var("id"))) {
            steps.add(step);
        }
        return steps;
    }

    /** The sent Inspection, with a model and a site, whose media are all in S3. */
    private JsonObject checked(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (isBlank(sent, "accountInspectionModelId") || isBlank(sent, "siteId")) {
            throw new ApiException(400, "The inspection model and the site are required.");
        }
        for (String url : mediaUrls(sent)) {
            if (!isStored(url)) {
                throw new ApiException(400, "The file " + url + " has not been uploaded.");
            }
        }
        return sent;
    }

    /** Stores the sent inspection under its id (a new one when it has none) with the given flag. */
    private JsonObject save(Request request, JsonObject sent, int flag) throws ApiException {
        JsonObject record = sent.deepCopy();
        int id = sent.has("inspectionId") ? sent.get("inspectionId").getAsInt() : 0;
        JsonObject profile = request.profile();
        if (id > 0) {
            JsonObject old = existing(request, Integer.toString(id));
            if (old.get("createdBy").getAsInt() != request.userId() || old.get("flag").getAsInt() != IN_PROGRESS) {
                throw new ApiException(403, "Only your own inspections in progress can be changed.");
            }
            store.list("inspections").remove(old);
        } else {
            id = store.nextId("inspections", "inspectionId");
        }
        record.addProperty("inspectionId", id);
        record.addProperty("accountId", request.accountId());
        record.addProperty("service", isBlank(sent, "projectInspectionId") ? 1 : 2);
        record.addProperty("flag", flag);
        record.addProperty("createdBy", request.userId());
        record.addProperty("createdByName", profile.get("firstName").getAsString() + " " + profile.get("lastName").getAsString());
        record.addProperty("lastSubmittedBy", request.userId());
        record.addProperty("isLocal", false);
        record.addProperty("isSubmissionInProcess", false);
        record.addProperty("isHavingFailedQuestions", hasFailedQuestions(record));
        store.list("inspections").add(record);
        return record;
    }

    /** A pending inspection of the account, for a caller with the pending right of its service. */
    private JsonObject pending(Request request, JsonElement id) throws ApiException {
        JsonObject record = existing(request, text(id));
        if (record.get("flag").getAsInt() != PENDING_APPROVAL) {
            throw new ApiException(400, "The inspection is not pending approval.");
        }
        if (!hasRight(request, record, "pending")) {
            throw new ApiException(403, "You may not approve or send back inspections.");
        }
        return record;
    }

    private JsonObject existing(Request request, String id) throws ApiException {
        JsonObject record = id == null ? null : store.find("inspections", "inspectionId", id);
        if (record == null || record.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No inspection " + id + " exists.");
        }
        return record;
    }

    private static boolean hasRight(Request request, JsonObject record, String right) {
        JsonObject rights = request.profile().getAsJsonObject(record.get("service").getAsInt() == 2 ? "pInsRights" : "inspectionRights");
        return rights != null && rights.has(right) && rights.get(right).getAsInt() == 1;
    }

    /** Writes one step of the inspection's history. */
    private void step(Request request, JsonObject record, String stepName, JsonElement notes) {
        JsonObject profile = request.profile();
        int flag = record.get("flag").getAsInt();
        JsonObject step = new JsonObject();
        step.addProperty("inspectionActivityId", Integer.toString(store.nextId("inspectionActivities", "inspectionActivityId")));
        step.addProperty("inspectionId", record.get("inspectionId").getAsString());
        step.addProperty("recordedDate", AccountRoutes.now());
        step.addProperty("recordedBy", Integer.toString(request.userId()));
        step.addProperty("recordedByName", profile.get("firstName").getAsString() + " " + profile.get("lastName").getAsString());
        step.addProperty("workFlowStepName", stepName);
        step.addProperty("workFlowStatusName", flag == PENDING_APPROVAL ? "Pending approval" : flag == RE_INSPECTION
                ? "Re-inspection" : flag == APPROVED ? "Approved" : "In progress");
        step.addProperty("workFlowStatusId", flag);
        step.addProperty("flag", flag);
        step.addProperty("isFinalStep", flag == APPROVED);
        step.add("notes", notes);
        store.list("inspectionActivities").add(step);
    }

    /** The S3 URLs of the inspection's media, signature answers and site in-charge signature. */
    private static List<String> mediaUrls(JsonObject inspection) {
        List<String> urls = new ArrayList<>();
        addUrl(urls, inspection.get("siteInchargeSignature"));
        for (JsonElement category : array(inspection, "accountQuestionCategories")) {
            for (JsonElement question : array(category.getAsJsonObject(), "accountQuestions")) {
                JsonObject q = question.getAsJsonObject();
                addMedia(urls, q.get("attachments"));
                if (q.get("questionTypeId") != null && q.get("questionTypeId").getAsInt() == 12) {
                    for (JsonElement answer : array(q, "accountPossibleAnswers")) {
                        addUrl(urls, answer.getAsJsonObject().get("answer"));
                    }
                }
                for (JsonElement row : array(q, "tableViewRows")) {
                    addMedia(urls, row.getAsJsonObject().get("attachments"));
                }
            }
        }
        return urls;
    }

    private static void addMedia(List<String> urls, JsonElement attachments) {
        if (attachments != null && attachments.isJsonObject()) {
            for (String kind : new String[]{"images", "audios", "videos"}) {
                for (JsonElement media : array(attachments.getAsJsonObject(), kind)) {
                    addUrl(urls, media.getAsJsonObject().get("awsPath"));
                }
            }
        }
    }

    private static void addUrl(List<String> urls, JsonElement value) {
        String url = text(value);
        if (url != null && url.startsWith("http")) {
            urls.add(url);
        }
    }

    /** true when the path of the URL, "/bucket/key", names a stored object. */
    private boolean isStored(String url) {
        String path = URI.create(url).getPath().replaceAll("^/+", "");
        int slash = path.indexOf('/');
        return slash > 0 && store.object(path.substring(0, slash), path.substring(slash + 1)) != null;
    }

    private static JsonArray array(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonElement value) {
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static boolean isBlank(JsonObject object, String field) {
        String value = text(object.get(field));
        return value == null || value.trim().isEmpty();
    }
}
