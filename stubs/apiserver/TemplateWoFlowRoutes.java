// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static apiserver.TemplateWoRoutes.APPROVED;
import static apiserver.TemplateWoRoutes.CANCELLED;
import static apiserver.TemplateWoRoutes.CLOSED;
import static apiserver.TemplateWoRoutes.COMPLETED;
import static apiserver.TemplateWoRoutes.IN_PROGRESS;
import static apiserver.TemplateWoRoutes.OPEN;
import static apiserver.TemplateWoRoutes.PENDING;
import static apiserver.TemplateWoRoutes.REJECTED;
import static apiserver.TemplateWoRoutes.RETURNED;
import static apiserver.TemplateWoRoutes.REVIEWAL;

/**
 * The template work-order workflow: submit and resubmit, approve and assign technicians, reassign,
 * start, update, complete, review and close, reject, cancel, return and send back, each moving an
 * order of "templateWorkOrders" (the collection of TemplateWoRoutes) from one status to the next
 * and writing the step to "templateWorkOrderActivities" [{templateWorkOrderActivityId,
 * templateWorkOrderId, accountId, fromStatus, toStatus, recordedDate, recordedBy, recordedByName,
 * notes}], the order's history; plus the technicians a work order can be assigned to.
 * Statuses (the app's WorkOrderState): 1 open (submitted), 2 pending (a later approval step),
 * 3 approved, 4 in progress, 5 completed, 6 reviewal (a later review step), 7 closed, 8 rejected,
 * 9 cancelled, 11 returned (to the submitter). A move from a status the order is not in is refused
 * with 409, one the caller has no right to with 403 (rights: the caller's templateWORights, or
 * pwoRights for a project's task; admin may do what the other rights allow).
 */
final class TemplateWoFlowRoutes {
    private static final String[] STATUS_NAMES = {"Draft", "Open", "Pending", "Approved", "In Progress", "Completed",
            "Reviewal", "Closed", "Rejected", "Cancelled", "Deleted", "Returned"};
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    /** Fields of the app's WorkOrder that only the device uses. */
    private static final Set<String> DEVICE_FIELDS = new HashSet<>(Arrays.asList(
            "id", "isLocal", "state", "media", "isWoInSubmission", "isUpdatedToProgress"));
    /** Fields the server keeps whatever a sent order says. */
    private static final Set<String> SERVER_FIELDS = new HashSet<>(Arrays.asList(
            "templateWorkOrderId", "workOrderNumber", "accountId", "statusId", "submittedBy", "submittedByName",
            "submittedDate", "nextStepId", "technicians", "assignedTo", "assignedToName"));
    private static final String ORDERS = "templateWorkOrders";
    private static final String HISTORY = "templateWorkOrderActivities";

    private final Store store;

    TemplateWoFlowRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("POST", "TemplateWorkOrder/InsertWorkOrder", this::insert);
        router.api("PUT", "TemplateWorkOrder/ReSubmitWorkOrder", this::resubmit);
        router.api("PUT", "TemplateWorkOrder/V2/ApproveWorkOrder", request -> assign(request, false));
        router.api("PUT", "TemplateWorkOrder/V2/ReviewerReAssign", request -> assign(request, true));
        router.api("PUT", "TemplateWorkOrder/MoveToInprogress", this::start);
        router.api("PUT", "TemplateWorkOrder/UpdateMyWorkOrder", request -> work(request, false));
        router.api("PUT", "TemplateWorkOrder/CompleteWorkOrder", request -> work(request, true));
        router.api("PUT", "TemplateWorkOrder/ReviewWorkOrder", this::review);
        router.api("PUT", "TemplateWorkOrder/RejectWorkOrder", this::reject);
        router.api("PUT", "TemplateWorkOrder/CancelWorkOrder", this::cancel);
        router.api("PUT", "TemplateWorkOrder/ReturnWorkOrder", this::giveBack);
        router.api("PUT", "TemplateWorkOrder/ApprovalReviewWorkOrder", this::sendBack);
        router.api("GET", "TemplateWorkOrder/GetStatusActivity/{id}", this::history);
        router.api("GET", "User/GetTechniciansBySiteId/{siteId}", this::techniciansOfSite);
    }

    /** A new order from the device: it gets its number and waits for approval. */
    private Object insert(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (store.where("templates", "accountId", Integer.toString(request.accountId())).stream()
                .noneMatch(template -> template.get("accountTemplateId").getAsString().equals(text(sent, "accountTemplateId")))) {
            throw new ApiException(400, "The work order has no template of this account.");
        }
        JsonObject order = new JsonObject();
        int id = store.nextId(ORDERS, "templateWorkOrderId");
        order.addProperty("templateWorkOrderId", Integer.toString(id));
        order.addProperty("workOrderNumber", "TWO-" + id);
        order.addProperty("accountId", request.accountId());
        order.addProperty("statusId", 0);
        order.addProperty("submittedBy", request.userId());
        order.addProperty("submittedByName", name(request.profile()));
        order.addProperty("submittedDate", now());
        order.add("technicians", new JsonArray());
        order.addProperty("assignedTo", 0);
        take(order, sent, request);
        store.list(ORDERS).add(order);
        move(request, order, OPEN, null);
        order.addProperty("nextStepId", 1);
        return submitted(order, "Work order " + order.get("workOrderNumber").getAsString() + " submitted.");
    }

    /** A returned order, mended by its submitter, goes back for approval. */
    private Object resubmit(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), RETURNED);
        if (order.get("submittedBy").getAsInt() != request.userId()) {
            throw new ApiException(403, "forbidden", "Only the submitter can submit a returned work order again.");
        }
        take(order, sent, request);
        move(request, order, OPEN, null);
        order.addProperty("nextStepId", 1);
        return submitted(order, "Work order " + order.get("workOrderNumber").getAsString() + " submitted again.");
    }

    /**
     * Approve: an open or pending order goes to the technicians sent. Reassign: an approved or
     * started order (admin) or a completed one (reviewer) goes to the technicians sent, to be started
     * again.
     */
    private Object assign(Request request, boolean reassign) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = reassign ? order(request, text(sent, "templateWorkOrderId"), APPROVED, IN_PROGRESS, COMPLETED, REVIEWAL)
                : order(request, text(sent, "templateWorkOrderId"), OPEN, PENDING);
        int status = order.get("statusId").getAsInt();
        allow(request, order, !reassign ? "approve" : status == COMPLETED || status == REVIEWAL ? "review" : "admin");
        JsonArray technicians = techniciansOf(sent);
        if (technicians.size() == 0) {
            throw new ApiException(400, "Select at least one technician.");
        }
        JsonArray assigned = new JsonArray();
        for (JsonElement element : technicians) {
            JsonObject user = technician(request, element.getAsJsonObject().get("assignedTo").getAsInt(), order);
            JsonObject technician = new JsonObject();
            technician.addProperty("multipleTechnicianId", nextTechnicianId());
            technician.add("templateWorkOrderId", order.get("templateWorkOrderId"));
            technician.add("assignedTo", user.get("userId"));
            technician.addProperty("assignedToName", name(user));
            technician.addProperty("assignedDate", now());
            technician.addProperty("lastUpdatedBy", request.userId());
            technician.addProperty("isWorkStarted", false);
            technician.addProperty("isWorkCompleted", false);
            assigned.add(technician);
        }
        take(order, sent, request);
        order.add("technicians", assigned);
        order.add("assignedTo", assigned.get(0).getAsJsonObject().get("assignedTo"));
        order.add("assignedToName", assigned.get(0).getAsJsonObject().get("assignedToName"));
        move(request, order, APPROVED, text(sent, "notes"));
        order.addProperty("nextStepId", 0);
        return submitted(order, "Work order " + order.get("workOrderNumber").getAsString() + (reassign ? " reassigned." : " approved."));
    }

    /** One of the order's technicians starts it. */
    private Object start(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), APPROVED);
        sameStatus(order, sent);
        mark(request, order, "isWorkStarted");
        move(request, order, IN_PROGRESS, null);
        return Reply.baseResult("Work order " + order.get("workOrderNumber").getAsString() + " started.");
    }

    /** A technician saves the work of a started order, and with complete hands it in for review. */
    private Object work(Request request, boolean complete) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), IN_PROGRESS);
        if (!isTechnician(request, order)) {
            allow(request, order, "admin");
        }
        take(order, sent, request);
        if (complete) {
            mark(request, order, "isWorkCompleted");
            move(request, order, COMPLETED, text(sent, "notes"));
            order.addProperty("nextStepId", 1);
        } else {
            move(request, order, IN_PROGRESS, text(sent, "notes"));
        }
        return submitted(order, "Work order " + order.get("workOrderNumber").getAsString() + (complete ? " completed." : " updated."));
    }

    /** The reviewer's closing answers and notes close a completed order. */
    private Object review(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), COMPLETED, REVIEWAL);
        allow(request, order, "review");
        take(order, sent, request);
        move(request, order, CLOSED, text(sent, "notes"));
        order.addProperty("nextStepId", 0);
        return submitted(order, "Work order " + order.get("workOrderNumber").getAsString() + " closed.");
    }

    /** An approver rejects an open or pending order; an admin any order not yet closed. */
    private Object reject(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), OPEN, PENDING, APPROVED, IN_PROGRESS, COMPLETED, REVIEWAL, RETURNED);
        sameStatus(order, sent);
        allow(request, order, order.get("statusId").getAsInt() <= PENDING ? "approve" : "admin");
        move(request, order, REJECTED, notes(sent));
        return Reply.baseResult("Work order " + order.get("workOrderNumber").getAsString() + " rejected.");
    }

    /** The submitter withdraws an order nobody has acted on yet. */
    private Object cancel(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), OPEN);
        sameStatus(order, sent);
        if (order.get("submittedBy").getAsInt() != request.userId()) {
            throw new ApiException(403, "forbidden", "Only the submitter can cancel a work order.");
        }
        move(request, order, CANCELLED, notes(sent));
        return Reply.baseResult("Work order " + order.get("workOrderNumber").getAsString() + " cancelled.");
    }

    /** An approver returns an open or pending order to its submitter, with what to mend. */
    private Object giveBack(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), OPEN, PENDING);
        sameStatus(order, sent);
        allow(request, order, "approve");
        move(request, order, RETURNED, notes(sent));
        order.addProperty("nextStepId", 0);
        return Reply.baseResult("Work order " + order.get("workOrderNumber").getAsString() + " returned.");
    }

    /** An approver of a later step sends a pending order back to the step before. */
    private Object sendBack(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject order = order(request, text(sent, "templateWorkOrderId"), PENDING);
        allow(request, order, "approve");
        int step = Math.max(1, (order.has("nextStepId") ? order.get("nextStepId").getAsInt() : 1) - 1);
        move(request, order, step == 1 ? OPEN : PENDING, notes(sent));
        order.addProperty("nextStepId", step);
        return Reply.baseResult("Work order " + order.get("workOrderNumber").getAsString() + " sent back.");
    }

    private Object history(Request request) throws ApiException {
        JsonObject order = order(request, request.var("id"));
        JsonArray steps = new JsonArray();
        for (JsonObject step : store.where(HISTORY, "templateWorkOrderId", order.get("templateWorkOrderId").getAsString())) {
            JsonObject answer = step.deepCopy();
            answer.remove("accountId");
            steps.add(answer);
        }
        return steps;
    }

    /** The technicians of the service asked (2: projects) who can be sent to a site of the account. */
    private Object techniciansOfSite(Request request) throws ApiException {
        JsonObject site = store.find("sites", "siteId", request.var("siteId"));
        if (site == null || site.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No site was found with id " + request.var("siteId") + ".");
        }
        return technicians(request, request.query("service"));
    }

    private JsonArray technicians(Request request, String service) {
        JsonArray users = new JsonArray();
        for (JsonElement element : store.list("users")) {
            JsonObject profile = element.getAsJsonObject().getAsJsonObject("profile");
            if (profile.get("accountId").getAsInt() == request.accountId()
                    && has(profile.getAsJsonObject("2".equals(service) ? "pwoRights" : "templateWORights"), "assigned")) {
                JsonObject user = new JsonObject();
                user.add("userId", profile.get("userId"));
                user.add("accountId", profile.get("accountId"));
                user.add("firstName", profile.get("firstName"));
                user.add("lastName", profile.get("lastName"));
                user.addProperty("userName", name(profile));
                user.add("email", profile.get("email"));
                user.addProperty("isActive", true);
                users.add(user);
            }
        }
        return users;
    }

    /** The account's order with this id, which must be in one of the statuses (none given: any). */
    private JsonObject order(Request request, String id, int... statuses) throws ApiException {
        JsonObject order = id == null ? null : store.find(ORDERS, "templateWorkOrderId", id);
        if (order == null || order.get("accountId").getAsInt() != request.accountId()) {
            throw new ApiException(404, "No work order was found with id " + id + ".");
        }
        int status = order.get("statusId").getAsInt();
        if (statuses.length > 0 && Arrays.stream(statuses).noneMatch(allowed -> allowed == status)) {
            throw new ApiException(409, "conflict", "Work order " + order.get("workOrderNumber").getAsString() + " is "
                    + STATUS_NAMES[status].toLowerCase() + ".");
        }
        return order;
    }

    /** A status change names the status the device saw; another means someone acted first. */
    private static void sameStatus(JsonObject order, JsonObject sent) throws ApiException {
        if (sent.has("statusId") && sent.get("statusId").getAsInt() != order.get("statusId").getAsInt()) {
            throw new ApiException(409, "conflict", "Work order " + order.get("workOrderNumber").getAsString() + " has changed meanwhile.");
        }
    }

    /** The sent notes, which a rejection, cancellation, return or send-back must have. */
    private static String notes(JsonObject sent) throws ApiException {
        String notes = text(sent, "notes");
        if (notes == null || notes.trim().isEmpty()) {
            throw new ApiException(400, "Notes are required.");
        }
        return notes;
    }

    /** The caller has the right (or admin) in the order's service. */
    private static void allow(Request request, JsonObject order, String right) throws ApiException {
        JsonObject rights = request.profile().getAsJsonObject(TemplateWoRoutes.isProjectTask(order) ? "pwoRights" : "templateWORights");
        if (!has(rights, right) && !has(rights, "admin")) {
            throw new ApiException(403, "forbidden", "You are not allowed to do this with the work order.");
        }
    }

    private static boolean has(JsonObject rights, String right) {
        return rights != null && rights.has(right) && rights.get(right).getAsInt() == 1;
    }

    private static boolean isTechnician(Request request, JsonObject order) {
        for (JsonElement technician : techniciansOf(order)) {
            if (technician.getAsJsonObject().get("assignedTo").getAsInt() == request.userId()) {
                return true;
            }
        }
        return false;
    }

    private static JsonArray techniciansOf(JsonObject order) {
        return order.has("technicians") && order.get("technicians").isJsonArray() ? order.getAsJsonArray("technicians") : new JsonArray();
    }

    /** Sets the flag on the caller's assignment, which the caller must have. */
    private static void mark(Request request, JsonObject order, String flag) throws ApiException {
        if (!isTechnician(request, order)) {
            throw new ApiException(403, "forbidden", "The work order is not assigned to you.");
        }
        for (JsonElement technician : techniciansOf(order)) {
            if (technician.getAsJsonObject().get("assignedTo").getAsInt() == request.userId()) {
                technician.getAsJsonObject().addProperty(flag, true);
                technician.getAsJsonObject().addProperty("lastUpdatedDate", now());
            }
        }
    }

    /** A technician of the account who can be given the order. */
    private JsonObject technician(Request request, int userId, JsonObject order) throws ApiException {
        for (JsonElement element : store.list("users")) {
            JsonObject profile = element.getAsJsonObject().getAsJsonObject("profile");
            if (profile.get("userId").getAsInt() == userId && profile.get("accountId").getAsInt() == request.accountId()
                    && has(profile.getAsJsonObject(TemplateWoRoutes.isProjectTask(order) ? "pwoRights" : "templateWORights"), "assigned")) {
                return profile;
            }
        }
        throw new ApiException(400, "User " + userId + " is not a technician of this account.");
    }

    private int nextTechnicianId() {
        int max = 0;
        for (JsonElement order : store.list(ORDERS)) {
            for (JsonElement technician : techniciansOf(order.getAsJsonObject())) {
                max = Math.max(max, technician.getAsJsonObject().get("multipleTechnicianId").getAsInt());
            }
        }
        return max + 1;
    }

    /** Copies what the device may change from a sent order; new attachments get their ids. */
    private void take(JsonObject order, JsonObject sent, Request request) {
        for (String field : sent.keySet()) {
            if (!DEVICE_FIELDS.contains(field) && !SERVER_FIELDS.contains(field)) {
                order.add(field, sent.get(field).deepCopy());
            }
        }
        int next = maxAttachmentId() + 1;
        for (JsonElement element : order.has("attachments") ? order.getAsJsonArray("attachments") : new JsonArray()) {
            JsonObject attachment = element.getAsJsonObject();
            if (!attachment.has("templateWorkOrderAttchmentId")) {
                attachment.addProperty("templateWorkOrderAttchmentId", Integer.toString(next++));
                attachment.add("templateWorkOrderId", order.get("templateWorkOrderId"));
                attachment.addProperty("uploadedBy", Integer.toString(request.userId()));
                attachment.addProperty("uploadedDate", now());
            }
        }
    }

    private int maxAttachmentId() {
        int max = 0;
        for (JsonElement order : store.list(ORDERS)) {
            JsonArray attachments = order.getAsJsonObject().getAsJsonArray("attachments");
            for (JsonElement attachment : attachments == null ? new JsonArray() : attachments) {
                JsonElement id = attachment.getAsJsonObject().get("templateWorkOrderAttchmentId");
                if (id != null && !id.isJsonNull()) {
                    max = Math.max(max, Integer.parseInt(id.getAsString()));
                }
            }
        }
        return max;
    }

    /** Moves the order to the status and writes the step to its history. */
    private void move(Request request, JsonObject order, int status, String notes) {
        JsonObject step = new JsonObject();
        step.addProperty("templateWorkOrderActivityId", Integer.toString(store.nextId(HISTORY, "templateWorkOrderActivityId")));
        step.add("templateWorkOrderId", order.get("templateWorkOrderId"));
        step.addProperty("accountId", request.accountId());
        step.addProperty("fromStatus", STATUS_NAMES[order.get("statusId").getAsInt()]);
        step.addProperty("toStatus", STATUS_NAMES[status]);
        step.addProperty("recordedDate", now());
        step.addProperty("recordedBy", Integer.toString(request.userId()));
        step.addProperty("recordedByName", name(request.profile()));
        step.addProperty("notes", notes);
        store.list(HISTORY).add(step);
        order.addProperty("statusId", status);
        if (notes != null) {
            order.addProperty("notes", notes);
        }
        order.addProperty("lastUpdatedBy", request.userId());
        order.addProperty("lastUpdatedDate", now());
    }

    /** The app's WorkOrderSubmitResult {data, message}. */
    private static JsonObject submitted(JsonObject order, String message) {
        JsonObject result = Reply.baseResult(message);
        result.add("data", order.deepCopy());
        return result;
    }

    private static String name(JsonObject profile) {
        return (text(profile, "firstName") + " " + text(profile, "lastName")).trim();
    }

    private static String text(JsonObject object, String field) {
        return object.has(field) && !object.get(field).isJsonNull() ? object.get(field).getAsString() : null;
    }

    private static String now() {
        return LocalDateTime.now().format(DATE_TIME);
    }
}
