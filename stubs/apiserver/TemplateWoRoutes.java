// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.function.Predicate;

/**
 * Template work orders: the set-up data of the service (templates, list items, measurement types;
 * its departments and categories are the work orders' ones, see WorkOrderRoutes) and the
 * work-order lists of each drawer view.
 * Seed: "templates" [{accountTemplateId, accountId, templateType ("0" maintenance, "1" projects),
 * isActive, questionCategories}], "itemCategories", "itemTypes" (each record with accountId),
 * "templateWorkOrders" [{templateWorkOrderId, accountId, accountTemplateId,
 * statusId, submittedBy, assignedTo, technicians, projectWorkOrderId (project tasks only),
 * attachments, ...}]. An order without questionCategories gets its template's (unanswered) when
 * first read. An attachment with a key and base64 content is put into the account's bucket when
 * the server starts and is answered with uploadedAttachment = its URL on this server.
 * A list route is one line: a path and the orders (of the caller's account and the service asked)
 * that it answers.
 */
final class TemplateWoRoutes {
    static final int OPEN = 1, PENDING = 2, APPROVED = 3, IN_PROGRESS = 4, COMPLETED = 5, REVIEWAL = 6, CLOSED = 7,
            REJECTED = 8, CANCELLED = 9, RETURNED = 11;

    private final Store store;

    TemplateWoRoutes(Store store) {
        this.store = store;
        for (JsonElement element : store.list("templateWorkOrders")) {
            JsonObject order = element.getAsJsonObject();
            for (JsonElement file : attachmentsOf(order)) {
                JsonObject attachment = file.getAsJsonObject();
                if (attachment.has("base64")) {
                    store.objects.put(bucket(order.get("accountId").getAsInt()) + "/" + attachment.get("key").getAsString(),
                            new Store.StoredObject(attachment.get("contentType").getAsString(),
                                    Base64.getDecoder().decode(attachment.get("base64").getAsString())));
                }
            }
        }
    }

    void register(Router router) {
        router.api("GET", "AccountTemplates/GetAllActive", request -> active(request, "templates", "templateType", request.query("templateType")));
        // The catalogue the inspections' tables use too; here until the inspection routes are in.
        router.api("GET", "ItemsList/GetAllWithCategory", request -> active(request, "itemCategories", null, null));
        router.api("GET", "ItemTypes", request -> active(request, "itemTypes", null, null));

        router.api("GET", "TemplateWorkOrder/GetAll", request -> orders(request, o -> true));
        router.api("GET", "TemplateWorkOrder/GetSubmittedById", request -> orders(request, o -> submittedByCaller(request, o)
                && in(o, OPEN, PENDING, APPROVED, IN_PROGRESS, COMPLETED, REVIEWAL, CLOSED, REJECTED, CANCELLED)));
        router.api("GET", "TemplateWorkOrder/GetReturnById", request -> orders(request, o -> submittedByCaller(request, o) && in(o, RETURNED)));
        router.api("GET", "TemplateWorkOrder/GetApprovalsById", request -> orders(request, o -> in(o, OPEN, PENDING)));
        router.api("GET", "TemplateWorkOrder/GetMyWorkOrdersById", request -> orders(request, o -> assignedToCaller(request, o) && in(o, APPROVED, IN_PROGRESS)));
        router.api("GET", "TemplateWorkOrder/GetInProgressById", request -> orders(request, o -> assignedToCaller(request, o) && in(o, IN_PROGRESS)));
        router.api("GET", "TemplateWorkOrder/GetCompletedById", request -> orders(request, o -> assignedToCaller(request, o) && in(o, COMPLETED)));
        router.api("GET", "TemplateWorkOrder/GetReviewalsById", request -> orders(request, o -> in(o, COMPLETED, REVIEWAL)));
        router.api("GET", "TemplateWorkOrder/GetClosedById", request -> orders(request, o -> in(o, CLOSED)));
        router.api("GET", "TemplateWorkOrder/GetDetails/{id}", request -> answer(request, order(request, request.var("id"))));
    }

    /** The caller's account's active records of a collection, those whose field equals value when a field is given. */
    private JsonArray active(Request request, String collection, String field, String value) {
        JsonArray found = new JsonArray();
        for (JsonObject record : store.where(collection, "accountId", Integer.toString(request.accountId()))) {
            if ((!record.has("isActive") || Store.isTrue(record.get("isActive")))
                    && (field == null || (record.has(field) && record.get(field).getAsString().equals(value)))) {
                found.add(record.deepCopy());
            }
        }
        return found;
    }

    /** The account's orders of the service in the query (2: project tasks, else the others) that pass the filter. */
    JsonArray orders(Request request, Predicate<JsonObject> filter) {
        boolean projects = "2".equals(request.query("service"));
        JsonArray found = new JsonArray();
        for (JsonObject order : store.where("templateWorkOrders", "accountId", Integer.toString(request.accountId()))) {
            if (isProjectTask(order) == projects && filter.test(order)) {
                found.add(answer(request, order));
            }
        }
        return found;
    }

    /** The caller's account's order with this id; 404 for any other. */
    JsonObject order(Request request, String id) throws ApiException {
        JsonObject order = store.find("templateWorkOrders", "templateWorkOrderId", id);
        if (order == null || order.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No work order was found with id " + id + ".");
        }
        return order;
    }

    /** The order as the app reads it: with its questions, and attachments with their URLs but not the stored file. */
    JsonObject answer(Request request, JsonObject order) {
        if (!order.has("questionCategories")) {
            JsonObject template = store.find("templates", "accountTemplateId", order.get("accountTemplateId").getAsString());
            if (template != null) {
                order.add("questionCategories", template.get("questionCategories").deepCopy());
            }
        }
        JsonObject answer = order.deepCopy();
        JsonArray attachments = new JsonArray();
        for (JsonElement file : attachmentsOf(order)) {
            JsonObject attachment = file.getAsJsonObject().deepCopy();
            if (attachment.has("key")) {
                attachment.addProperty("uploadedAttachment", "http://" + request.header("Host") + "/"
                        + bucket(request.accountId()) + "/" + attachment.get("key").getAsString());
            }
            attachment.remove("base64");
            attachments.add(attachment);
        }
        answer.add("attachments", attachments);
        return answer;
    }

    static boolean in(JsonObject order, int... statuses) {
        int status = order.get("statusId").getAsInt();
        for (int candidate : statuses) {
            if (candidate == status) {
                return true;
            }
        }
        return false;
    }

    static boolean submittedByCaller(Request request, JsonObject order) {
        return order.has("submittedBy") && order.get("submittedBy").getAsInt() == request.userId();
    }

    /** The caller is the order's technician or one of its technicians. */
    static boolean assignedToCaller(Request request, JsonObject order) {
        if (order.has("assignedTo") && order.get("assignedTo").getAsInt() == request.userId()) {
            return true;
        }
        for (JsonElement technician : order.has("technicians") ? order.getAsJsonArray("technicians") : new JsonArray()) {
            if (technician.getAsJsonObject().get("assignedTo").getAsInt() == request.userId()) {
                return true;
            }
        }
        return false;
    }

    /** A project's task has a project id other than "0" (as the app's local store reads it). */
    static boolean isProjectTask(JsonObject order) {
        return order.has("projectWorkOrderId") && !order.get("projectWorkOrderId").isJsonNull()
                && !order.get("projectWorkOrderId").getAsString().isEmpty() && !"0".equals(order.get("projectWorkOrderId").getAsString());
    }

    private String bucket(int accountId) {
        return store.account(accountId).getAsJsonObject("applicationEssentials").get("bucketName").getAsString();
    }

    private static JsonArray attachmentsOf(JsonObject order) {
        return order.has("attachments") ? order.getAsJsonArray("attachments") : new JsonArray();
    }
}
