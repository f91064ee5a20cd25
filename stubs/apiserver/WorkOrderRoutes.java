// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

/**
 * The work orders of the workorder service: the reference data a new order needs (the caller's
 * departments, the categories), the lists of each role, submission and the state changes.
 * statusId follows the app's WorkOrderState: 1 open (submitted), 2 pending, 3 approved (assigned),
 * 4 in progress, 5 completed, 8 rejected, 9 cancelled.
 * Seed: "departments" and "categories" (each with accountId, isActive), "workOrders" (the API's
 * WorkOrder, with accountId); written here: "workOrders" and "workOrderActivities" (one record per
 * state change, with its comments).
 */
final class WorkOrderRoutes {
    static final int OPEN = 1;
    static final int PENDING = 2;
    static final int APPROVED = 3;
    static final int IN_PROGRESS = 4;
    static final int COMPLETED = 5;
    static final int REJECTED = 8;
    static final int CANCELLED = 9;

    /** The WorkOrder fields the API keeps; the app's own (state, media, isLocal, ...) are dropped. */
    private static final List<String> FIELDS = Arrays.asList("requestedDate", "requestedBy", "problemDescription",
            "entryNotes", "entryPermission", "workOrderCategoryId", "workOrderPermissionId", "priorityId", "priorityName",
            "departmentId", "departmentName", "siteId", "siteName", "categoryName", "locationLine1", "locationLine2", "email");

    private final Store store;

    WorkOrderRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("GET", "User/GetUserDepartments", request -> active("departments", request.accountId()));
        router.api("GET", "WOCategories", request -> active("categories", request.accountId()));
        router.api("GET", "User/GetWOAssignees", this::assignees);
        router.api("GET", "WorkOrders/GetSubmittedById", request -> list(request, "submittedBy", OPEN, PENDING, APPROVED,
                IN_PROGRESS, COMPLETED, REJECTED, CANCELLED));
        router.api("GET", "WorkOrders/GetPendingById", request -> rights(request, "approve") > 0
                ? list(request, null, OPEN, PENDING) : new JsonArray());
        // The technician's open work: the app merges it into its store and lists the approved ones.
        router.api("GET", "WorkOrders/GetMyWorkOrdersById", request -> list(request, "assignedTo", APPROVED, IN_PROGRESS));
        router.api("GET", "WorkOrders/GetInProgressById", request -> list(request, "assignedTo", IN_PROGRESS));
        router.api("GET", "WorkOrders/GetCompletedById", request -> list(request, "assignedTo", COMPLETED));
        router.api("POST", "WorkOrders/Add", this::add);
        router.api("PUT", "WorkOrders/Approve", this::approve);
        router.api("PUT", "WorkOrders/Reject", request -> close(request, REJECTED));
        router.api("PUT", "WorkOrders/Cancel", request -> close(request, CANCELLED));
        router.api("PUT", "WorkOrders/InProgress", this::start);
        router.api("PUT", "WorkOrders/Complete", this::complete);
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

    /** The users of the caller's account who may be assigned work orders, as the app's User. */
    private JsonArray assignees(Request request) throws ApiException {
        if (rights(request, "approve") <= 0) {
            throw new ApiException(403, "forbidden", "Only an approver can assign work orders.");
        }
        JsonArray found = new JsonArray();
        for (JsonElement element : store.list("users")) {
            JsonObject profile = element.getAsJsonObject().getAsJsonObject("profile");
            JsonObject rights = profile.getAsJsonObject("workOrderRights");
            if (profile.get("accountId").getAsInt() == request.accountId() && rights != null && rights.get("assigned").getAsInt() > 0) {
                JsonObject user = new JsonObject();
                for (String field : new String[]{"userId", "firstName", "middleName", "lastName", "email", "phoneNumber", "accountId", "profilePicture"}) {
                    if (profile.has(field)) {
                        user.add(field, profile.get(field));
                    }
                }
                user.add("userName", element.getAsJsonObject().get("userName"));
                user.addProperty("isActive", true);
                found.add(user);
            }
        }
        return found;
    }

    /** The account's orders in the given states; with userField, only those where it is the caller. */
    private JsonArray list(Request request, String userField, int... statuses) {
        JsonArray found = new JsonArray();
        for (JsonObject order : store.where("workOrders", "accountId", Integer.toString(request.accountId()))) {
            boolean mine = userField == null || (order.has(userField) && order.get(userField).getAsInt() == request.userId());
            if (mine && hasStatus(order, statuses)) {
                found.add(order);
            }
        }
        return found;
    }

    /** A new order: what the request names must exist in the account, and each attachment must be in the bucket. */
    private Object add(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (rights(request, "submit") <= 0) {
            throw new ApiException(403, "forbidden", "You are not allowed to submit work orders.");
        }
        if (isBlank(sent, "problemDescription")) {
            throw new ApiException(400, "The problem description is required.");
        }
        String account = Integer.toString(request.accountId());
        if (isBlank(sent, "siteId") || !inAccount("sites", "siteId", sent.get("siteId").getAsString(), account)) {
            throw new ApiException(400, "Select a valid site.");
        }
        if (!sent.has("departmentId") || !inAccount("departments", "departmentId", sent.get("departmentId").getAsString(), account)) {
            throw new ApiException(400, "Select a valid department.");
        }
        JsonObject category = sent.has("workOrderCategoryId")
                ? store.find("categories", "workOrderCategoryId", sent.get("workOrderCategoryId").getAsString()) : null;
        if (category == null || !category.get("departmentId").getAsString().equals(sent.get("departmentId").getAsString())) {
            throw new ApiException(400, "Select a category of the department.");
        }
        JsonObject order = new JsonObject();
        int id = store.nextId("workOrders", "workOrderId");
        order.addProperty("workOrderId", Integer.toString(id));
        order.addProperty("workOrderNumber", String.format("WO-%05d", id));
        for (String field : FIELDS) {
            if (sent.has(field)) {
                order.add(field, sent.get(field));
            }
        }
        order.addProperty("statusId", OPEN);
        order.addProperty("submittedBy", request.userId());
        order.addProperty("submittedDate", AccountRoutes.now());
        order.addProperty("assignedTo", 0);
        order.addProperty("accountId", request.accountId());
        order.add("attachments", attachments(sent, new JsonArray(), order));
        order.add("timeSlots", new JsonArray());
        store.list("workOrders").add(order);
        log(order, request, OPEN, "Submitted");
        return order;
    }

    /** Approves an open or pending order and assigns it to one of the account's technicians. */
    private Object approve(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, sent);
        if (rights(request, "approve") <= 0) {
            throw new ApiException(403, "forbidden", "Only an approver can assign work orders.");
        }
        if (!hasStatus(order, OPEN, PENDING)) {
            throw new ApiException(400, "Only an open work order can be approved.");
        }
        int technician = sent.has("assignedTo") ? sent.get("assignedTo").getAsInt() : 0;
        boolean found = false;
        for (JsonElement user : assignees(request)) {
            found |= user.getAsJsonObject().get("userId").getAsInt() == technician;
        }
        if (!found) {
            throw new ApiException(400, "The work order can only be assigned to a technician of the account.");
        }
        order.addProperty("statusId", APPROVED);
        order.addProperty("assignedTo", technician);
        log(order, request, APPROVED, sent.has("comments") && !sent.get("comments").isJsonNull() ? sent.get("comments").getAsString() : null);
        return Reply.baseResult("Work order approved and assigned.");
    }

    /** Reject (approver) or cancel (its submitter) an open or pending order; both need notes. */
    private Object close(Request request, int status) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, sent);
        if (status == REJECTED && rights(request, "approve") <= 0) {
            throw new ApiException(403, "forbidden", "Only an approver can reject work orders.");
        }
        if (status == CANCELLED && order.get("submittedBy").getAsInt() != request.userId()) {
            throw new ApiException(403, "forbidden", "Only the submitter can cancel a work order.");
        }
        if (!hasStatus(order, OPEN, PENDING)) {
            throw new ApiException(400, "Only an open work order can be rejected or cancelled.");
        }
        if (isBlank(sent, "comments")) {
            throw new ApiException(400, "Notes are required.");
        }
        order.addProperty("statusId", status);
        log(order, request, status, sent.get("comments").getAsString());
        return Reply.baseResult(status == REJECTED ? "Work order rejected." : "Work order cancelled.");
    }

    /** The assigned technician starts an approved order. */
    private Object start(Request request) throws ApiException {
        JsonObject order = order(request, request.jsonObject());
        assignedToCaller(order, request);
        if (!hasStatus(order, APPROVED)) {
            throw new ApiException(400, "Only an approved work order can be started.");
        }
        order.addProperty("statusId", IN_PROGRESS);
        log(order, request, IN_PROGRESS, null);
        return Reply.baseResult("Work order started.");
    }

    /** The assigned technician completes an order in progress with its labour hours, time slots and media. */
    private Object complete(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, sent);
        assignedToCaller(order, request);
        if (!hasStatus(order, IN_PROGRESS)) {
            throw new ApiException(400, "Only a work order in progress can be completed.");
        }
        if (isBlank(sent, "laborHours")) {
            throw new ApiException(400, "Labour hours are required.");
        }
        order.add("laborHours", sent.get("laborHours"));
        order.add("timeSlots", sent.has("timeSlots") && sent.get("timeSlots").isJsonArray() ? sent.get("timeSlots") : new JsonArray());
        order.add("attachments", attachments(sent, order.getAsJsonArray("attachments"), order));
        order.addProperty("statusId", COMPLETED);
        log(order, request, COMPLETED, null);
        return order;
    }

    /** The kept attachments plus the sent ones not yet held (by their URL), each checked in the bucket. */
    private JsonArray attachments(JsonObject sent, JsonArray kept, JsonObject order) throws ApiException {
        JsonArray result = kept.deepCopy();
        if (!sent.has("attachments") || !sent.get("attachments").isJsonArray()) {
            return result;
        }
        for (JsonElement element : sent.getAsJsonArray("attachments")) {
            JsonObject attachment = element.getAsJsonObject().deepCopy();
            String url = isBlank(attachment, "uploadedAttachment") ? "" : attachment.get("uploadedAttachment").getAsString();
            boolean held = false;
            for (JsonElement old : kept) {
                held |= url.equals(old.getAsJsonObject().get("uploadedAttachment").getAsString());
            }
            if (held) {
                continue;
            }
            if (!isStored(url)) {
                throw new ApiException(400, "The attachment " + url + " has not been uploaded.");
            }
            attachment.addProperty("attchmentId", Integer.toString(store.nextId("workOrderAttachments", "attchmentId")));
            attachment.add("workOrderId", order.get("workOrderId"));
            attachment.addProperty("uploadedDate", AccountRoutes.now());
            store.list("workOrderAttachments").add(attachment);
            result.add(attachment);
        }
        return result;
    }

    /** An uploaded file's URL: .../{bucket}/{key}, with the bucket one of the accounts'. */
    private boolean isStored(String url) {
        for (JsonElement account : store.list("accounts")) {
            String bucket = account.getAsJsonObject().getAsJsonObject("applicationEssentials").get("bucketName").getAsString();
            int at = url.indexOf("/" + bucket + "/");
            if (at >= 0 && store.object(bucket, url.substring(at + bucket.length() + 2)) != null) {
                return true;
            }
        }
        return false;
    }

    private JsonObject order(Request request, JsonObject sent) throws ApiException {
        JsonObject order = isBlank(sent, "workOrderId") ? null : store.find("workOrders", "workOrderId", sent.get("workOrderId").getAsString());
        if (order == null || order.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No such work order.");
        }
        return order;
    }

    private static void assignedToCaller(JsonObject order, Request request) throws ApiException {
        if (order.get("assignedTo").getAsInt() != request.userId()) {
            throw new ApiException(403, "forbidden", "The work order is not assigned to you.");
        }
    }

    private void log(JsonObject order, Request request, int status, String comments) {
        JsonObject activity = new JsonObject();
        activity.add("workOrderId", order.get("workOrderId"));
        activity.addProperty("statusId", status);
        activity.addProperty("userId", request.userId());
        activity.addProperty("comments", comments);
        activity.addProperty("date", AccountRoutes.now());
        store.list("workOrderActivities").add(activity);
    }

    private boolean inAccount(String collection, String idField, String id, String account) {
        JsonObject record = store.find(collection, idField, id);
        return record != null && record.get("accountId").getAsString().equals(account) && Store.isTrue(record.get("isActive"));
    }

    private static int rights(Request request, String right) {
        JsonObject rights = request.profile().getAsJsonObject("workOrderRights");
        return rights == null || !rights.has(right) ? 0 : rights.get(right).getAsInt();
    }

    private static boolean hasStatus(JsonObject order, int... statuses) {
        int status = order.get("statusId").getAsInt();
        for (int candidate : statuses) {
            if (candidate == status) {
                return true;
            }
        }
        return false;
    }

    private static boolean isBlank(JsonObject object, String field) {
        return !object.has(field) || object.get(field).isJsonNull() || object.get(field).getAsString().trim().isEmpty();
    }
}
