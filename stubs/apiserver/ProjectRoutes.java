// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Projects (PWO) and project inspections: the active lists and one project with its tasks or
 * inspections and its attachments. The task and inspection lists of the drawers are
 * TemplateWoRoutes' (service=2) and InspectionRoutes' ({svc} 2); a submission is InspectionFlowRoutes'.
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
