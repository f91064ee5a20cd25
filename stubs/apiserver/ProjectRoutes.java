// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Projects (PWO) and project inspections: the active lists and one project with its tasks or
 * inspections and its attachments.
 * Seed: "projects" [{projectWorkOrderId, accountId, isActive, ..., attachments}], "projectInspections"
 * [{projectInspectionId, accountId, isActive, ..., projectModels, attachments}]. A project's tasks are
 * the "templateWorkOrders" with its projectWorkOrderId; a project inspection's inspections are the
 * "inspections" with its projectInspectionId. An attachment {attachmentId, attachmentName, key,
 * contentType, base64} is stored in the account's S3 bucket under key when the server starts and is
 * answered with uploadedAttachment = its URL on this server.
 */
final class ProjectRoutes {
    private final Store store;

    ProjectRoutes(Store store) {
        this.store = store;
        for (String collection : new String[]{"projects", "projectInspections"}) {
            for (JsonElement element : store.list(collection)) {
                JsonObject project = element.getAsJsonObject();
                String bucket = store.account(project.get("accountId").getAsInt())
                        .getAsJsonObject("applicationEssentials").get("bucketName").getAsString();
                for (JsonElement file : attachmentsOf(project)) {
                    JsonObject attachment = file.getAsJsonObject();
                    store.objects.put(bucket + "/" + attachment.get("key").getAsString(), new Store.StoredObject(
                            attachment.get("contentType").getAsString(), Base64.getDecoder().decode(attachment.get("base64").getAsString())));
                }
            }
        }
    }

    void register(Router router) {
        router.api("GET", "ProjectWorkOrder/GetActiveList", request -> active(request, "projects"));
        router.api("GET", "ProjectWorkOrder/GetSingle/{id}", request -> single(request, "projects", "projectWorkOrderId", "templateWorkOrders", "workOrders"));
        router.api("GET", "ProjectInspections/GetActiveList", request -> active(request, "projectInspections"));
        router.api("GET", "ProjectInspections/GetSingle/{id}", request -> single(request, "projectInspections", "projectInspectionId", "inspections", "inspections"));

        // Routes of the template work-order and inspection areas that the projects' screens call,
        // here until those areas' own routes are in.
        router.api("GET", "AccountTemplates/GetAllActive", request -> accountRecords(request, "templates", "templateType", request.query("templateType")));
        router.api("GET", "AccountInspectionModels/V2/GetActiveAccountInspectionModels/{type}", request -> accountRecords(request, "inspectionModels", "modelType", request.var("type")));
        router.api("GET", "TemplateWorkOrder/GetAll", request -> tasks(request, false, false, 1, 2, 3, 4, 5, 6, 7, 8, 9, 11));
        router.api("GET", "TemplateWorkOrder/GetSubmittedById", request -> tasks(request, true, false, 1, 2, 3, 4, 5, 6, 7, 8, 9));
        router.api("GET", "TemplateWorkOrder/GetApprovalsById", request -> tasks(request, false, false, 1, 2));
        router.api("GET", "TemplateWorkOrder/GetMyWorkOrdersById", request -> tasks(request, false, true, 3, 4));
        router.api("GET", "TemplateWorkOrder/GetInProgressById", request -> tasks(request, false, true, 4));
        router.api("GET", "TemplateWorkOrder/GetCompletedById", request -> tasks(request, false, true, 5));
        router.api("GET", "TemplateWorkOrder/GetReturnById", request -> tasks(request, true, false, 11));
        router.api("GET", "TemplateWorkOrder/GetReviewalsById", request -> tasks(request, false, false, 5, 6));
        router.api("GET", "TemplateWorkOrder/GetClosedById", request -> tasks(request, false, false, 7));
        router.api("GET", "TemplateWorkOrder/GetDetails/{id}", this::taskDetails);
        router.api("GET", "Inspections/Get/{service}", request -> inspections(request, true, 1, 2, 3, 4, 5));
        router.api("GET", "Inspections/GetSubmittedListByUserId/{service}", request -> inspections(request, false, 1, 2));
        router.api("GET", "Inspections/GetPendingApprovals/{service}", request -> inspections(request, true));
        router.api("GET", "Inspections/GetApprovalsByUserId/{service}", request -> inspections(request, false, 4));
        router.api("GET", "Inspections/GetReInspectionListByUserId/{service}", request -> inspections(request, false, 3));
        router.api("GET", "Inspections/GetInProgressListByUserId/{service}", request -> inspections(request, false, 5));
        router.api("POST", "Inspections/InsertInspection", this::insertInspection);
    }

    /** Stores a submitted inspection as the caller's, with a new id and flag 1 (submitted). */
    private JsonObject insertInspection(Request request) throws ApiException {
        JsonObject inspection = request.jsonObject();
        if (!inspection.has("accountInspectionModelId") || inspection.get("accountInspectionModelId").isJsonNull()) {
            throw new ApiException(400, "An inspection model is required.");
        }
        inspection.addProperty("inspectionId", store.nextId("inspections", "inspectionId"));
        inspection.addProperty("accountId", request.accountId());
        inspection.addProperty("createdBy", request.userId());
        inspection.addProperty("createdByName", request.profile().get("firstName").getAsString() + " " + request.profile().get("lastName").getAsString());
        inspection.addProperty("flag", 1);
        inspection.addProperty("service", inspection.has("projectInspectionId") && !inspection.get("projectInspectionId").isJsonNull() ? 2 : 1);
        inspection.addProperty("isLocal", false);
        store.list("inspections").add(inspection);
        return inspection;
    }

    /** The caller's account's active records of a collection, those whose field equals value when a field is given. */
    private JsonArray accountRecords(Request request, String collection, String field, String value) {
        JsonArray found = new JsonArray();
        for (JsonObject record : store.where(collection, "accountId", Integer.toString(request.accountId()))) {
            if ((!record.has("isActive") || Store.isTrue(record.get("isActive"))) && (field == null || (record.has(field) && record.get(field).getAsString().equals(value)))) {
                found.add(record.deepCopy());
            }
        }
        return found;
    }

    /**
     * The account's template work orders of the service (2: project tasks, 1: the others) in the
     * given statuses: those the caller submitted, or those assigned to the caller, when asked.
     */
    private JsonArray tasks(Request request, boolean submittedByCaller, boolean assignedToCaller, int... statuses) {
        boolean projects = "2".equals(request.query("service"));
        JsonArray found = new JsonArray();
        for (JsonObject task : store.where("templateWorkOrders", "accountId", Integer.toString(request.accountId()))) {
            boolean ofProject = task.has("projectWorkOrderId") && !task.get("projectWorkOrderId").isJsonNull();
            if (ofProject == projects && in(task.get("statusId").getAsInt(), statuses)
                    && (!submittedByCaller || task.get("submittedBy").getAsInt() == request.userId())
                    && (!assignedToCaller || (task.has("assignedTo") && task.get("assignedTo").getAsInt() == request.userId()))) {
                found.add(task.deepCopy());
            }
        }
        return found;
    }

    /** One template work order with the question categories of its template when it has none yet. */
    private JsonObject taskDetails(Request request) throws ApiException {
        JsonObject task = store.find("templateWorkOrders", "templateWorkOrderId", request.var("id"));
        if (task == null || task.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No work order was found with id " + request.var("id") + ".");
        }
        JsonObject answer = task.deepCopy();
        JsonObject template = store.find("templates", "accountTemplateId", task.get("accountTemplateId").getAsString());
        if (!answer.has("questionCategories") && template != null) {
            answer.add("questionCategories", template.get("questionCategories").deepCopy());
        }
        return answer;
    }

    /**
     * The account's inspections of the service in the path (records carry "service": 1
     * inspections, 2 project inspections): the caller's own in the given flags, and also those
     * pending approval (flag 2) when asked and the caller has the service's pending right; without
     * their question categories.
     */
    private JsonArray inspections(Request request, boolean toApprove, int... ownFlags) {
        JsonObject rights = request.profile().getAsJsonObject("2".equals(request.var("service")) ? "pInsRights" : "inspectionRights");
        boolean approver = toApprove && rights != null && rights.get("pending").getAsInt() == 1;
        JsonArray found = new JsonArray();
        for (JsonObject inspection : store.where("inspections", "accountId", Integer.toString(request.accountId()))) {
            int flag = inspection.get("flag").getAsInt();
            if (inspection.get("service").getAsString().equals(request.var("service"))
                    && ((inspection.get("createdBy").getAsInt() == request.userId() && in(flag, ownFlags)) || (approver && flag == 2))) {
                JsonObject summary = inspection.deepCopy();
                summary.remove("accountQuestionCategories");
                found.add(summary);
            }
        }
        return found;
    }

    private static boolean in(int value, int... values) {
        for (int candidate : values) {
            if (candidate == value) {
                return true;
            }
        }
        return false;
    }

    private JsonArray active(Request request, String collection) {
        JsonArray found = new JsonArray();
        for (JsonObject project : store.where(collection, "accountId", Integer.toString(request.accountId()))) {
            if (Store.isTrue(project.get("isActive"))) {
                found.add(answer(request, project));
            }
        }
        return found;
    }

    /** The project with its items (tasks or inspections) as the store holds them now. */
    private JsonObject single(Request request, String collection, String idField, String items, String itemsField) throws ApiException {
        JsonObject project = store.find(collection, idField, request.var("id"));
        if (project == null || project.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No project was found with id " + request.var("id") + ".");
        }
        JsonObject answer = answer(request, project);
        JsonArray list = new JsonArray();
        for (JsonObject item : store.where(items, idField, request.var("id"))) {
            list.add(item.deepCopy());
        }
        answer.add(itemsField, list);
        return answer;
    }

    /** The project as the app reads it: attachments with their URLs, without the stored file. */
    private JsonObject answer(Request request, JsonObject project) {
        JsonObject answer = project.deepCopy();
        if (project.has("attachments")) {
            String bucket = store.account(request.accountId()).getAsJsonObject("applicationEssentials").get("bucketName").getAsString();
            JsonArray attachments = new JsonArray();
            for (JsonElement file : attachmentsOf(project)) {
                JsonObject attachment = file.getAsJsonObject().deepCopy();
                attachment.addProperty("uploadedAttachment", "http://" + request.header("Host") + "/" + bucket + "/" + attachment.get("key").getAsString());
                attachment.remove("base64");
                attachments.add(attachment);
            }
            answer.add("attachments", attachments);
        }
        return answer;
    }

    private static JsonArray attachmentsOf(JsonObject project) {
        return project.has("attachments") ? project.getAsJsonArray("attachments") : new JsonArray();
    }
}
