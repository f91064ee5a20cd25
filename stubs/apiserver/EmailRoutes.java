// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The e-mail endpoints of SendEmailActivity: the account users' addresses, the e-mail groups of a
 * site, and sending an inspection, its failed questions or a template work order by e-mail.
 * Seed: "users" (the account users), "emailGroups" [{groupId, groupName, isDefaultGroup, siteId,
 * accountId, emailIds [{groupEmailId, groupId, emailId}]}]; written here: "sentEmails" (one record
 * per send, with the addresses it went to).
 */
final class EmailRoutes {
    private final Store store;

    EmailRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.api("GET", "User/GetAllAccountUserEmails", this::userEmails);
        router.api("GET", "EmailGroups/GetGroupNames/{siteId}", this::groups);
        router.api("POST", "Inspections/SendInspectionMails", request -> send(request, "inspection", "inspectionId"));
        router.api("POST", "Inspections/SendFailedQuestionMails", request -> send(request, "failedQuestions", "inspectionId"));
        router.api("POST", "TemplateWorkOrder/SendTemplateWOMails", request -> send(request, "templateWorkOrder", "templateWorkOrderId"));
    }

    /** Every user of the caller's account as the app's Email {userId, userName, email}. */
    private JsonArray userEmails(Request request) {
        JsonArray emails = new JsonArray();
        for (JsonElement element : store.list("users")) {
            JsonObject profile = element.getAsJsonObject().getAsJsonObject("profile");
            if (profile.get("accountId").getAsInt() == request.accountId()) {
                JsonObject email = new JsonObject();
                email.add("userId", profile.get("userId"));
                email.addProperty("userName", profile.get("firstName").getAsString() + " " + profile.get("lastName").getAsString());
                email.add("email", profile.get("email"));
                emails.add(email);
            }
        }
        return emails;
    }

    /** The caller's account's e-mail groups of the site. */
    private JsonArray groups(Request request) {
        JsonArray groups = new JsonArray();
        for (JsonObject group : store.where("emailGroups", "siteId", request.var("siteId"))) {
            if (group.get("accountId").getAsInt() == request.accountId()) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * Records the mail with every address it goes to: the given addresses and the members of the
     * given groups. A mail without any recipient, or naming a group of another account, is refused.
     */
    private Object send(Request request, String kind, String idField) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (!sent.has(idField) || sent.get(idField).isJsonNull() || sent.get(idField).getAsString().isEmpty()
                || "0".equals(sent.get(idField).getAsString())) {
            throw new ApiException(400, "The " + idField + " is required.");
        }
        Set<String> recipients = new LinkedHashSet<>();
        for (String address : texts(sent, "emailIds")) {
            recipients.add(address.trim().toLowerCase());
        }
        for (String groupId : texts(sent, "groupIds")) {
            JsonObject group = store.find("emailGroups", "groupId", groupId);
            if (group == null || group.get("accountId").getAsInt() != request.accountId()) {
                throw new ApiException(400, "No e-mail group " + groupId + " exists.");
            }
            for (JsonElement member : group.getAsJsonArray("emailIds")) {
                recipients.add(member.getAsJsonObject().get("emailId").getAsString().toLowerCase());
            }
        }
        if (recipients.isEmpty()) {
            throw new ApiException(400, "Select at least one user or group to send the e-mail to.");
        }
        JsonObject record = new JsonObject();
        record.addProperty("sentEmailId", store.nextId("sentEmails", "sentEmailId"));
        record.addProperty("kind", kind);
        record.add(idField, sent.get(idField));
        record.add("emailIds", sent.has("emailIds") ? sent.get("emailIds") : new JsonArray());
        record.add("groupIds", sent.has("groupIds") ? sent.get("groupIds") : new JsonArray());
        JsonArray to = new JsonArray();
        recipients.forEach(to::add);
        record.add("recipients", to);
        record.add("comments", sent.get("comments"));
        record.addProperty("sentBy", request.userId());
        record.addProperty("accountId", request.accountId());
        record.addProperty("sentDate", AccountRoutes.now());
        store.list("sentEmails").add(record);
        return Reply.baseResult("E-mail sent to " + recipients.size() + " recipient(s).");
    }

    private static Set<String> texts(JsonObject object, String field) {
        Set<String> values = new LinkedHashSet<>();
        if (object.has(field) && object.get(field).isJsonArray()) {
            for (JsonElement element : object.getAsJsonArray(field)) {
                if (!element.isJsonNull() && !element.getAsString().trim().isEmpty()) {
                    values.add(element.getAsString());
                }
            }
        }
        return values;
    }
}
