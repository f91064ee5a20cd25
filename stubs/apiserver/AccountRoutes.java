// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Sign-in and the account endpoints: the password-grant token, the caller's profile and
 * essentials, password reset and change, geofence time slots and push-device records.
 * Seed: "users" [{userName, password, profile (the app's UserProfile)}], "accounts" [{accountId,
 * applicationEssentials}]; written here: "userDevices", "userTimeSlots", "passwordResets".
 */
final class AccountRoutes {
    private static final long TOKEN_LIFETIME_MS = 14L * 24 * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;

    AccountRoutes(Store store) {
        this.store = store;
    }

    void register(Router router) {
        router.open("POST", "token", this::token);
        router.open("PUT", "api/User/ForgotPassword", this::forgotPassword);
        router.api("GET", "User/GetUserProfile", request -> profileOf(request.user));
        router.api("PUT", "User/UpdateUserProfile", this::updateProfile);
        router.api("GET", "User/GetApplicationEssentials", request -> essentials(request.accountId()));
        router.api("PUT", "User/ChangePassword", this::changePassword);
        router.api("POST", "User/SaveUserGeofence", this::saveGeofence);
        router.api("POST", "UserDevices/AddUserDevice", request -> device(request, true));
        router.api("PUT", "UserDevices/InactivateUserDevice", request -> device(request, false));
    }

    /** OAuth2 password grant; a wrong user name or password is a 400 invalid_grant, as the login screen expects. */
    private Object token(Request request) throws ApiException {
        Map<String, String> form = request.form();
        if (!"password".equals(form.get("grant_type"))) {
            throw new ApiException(400, "unsupported_grant_type", "The grant type must be password.");
        }
        JsonObject user = store.user(form.get("username"));
        if (user == null || !user.get("password").getAsString().equals(form.get("password"))) {
            throw new ApiException(400, "invalid_grant", "The user name or password is incorrect.");
        }
        byte[] random = new byte[32];
        RANDOM.nextBytes(random);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        long issued = System.currentTimeMillis();
        JsonObject session = new JsonObject();
        session.addProperty("userName", user.get("userName").getAsString());
        session.addProperty("expires", issued + TOKEN_LIFETIME_MS);
        store.tokens.put(token, session);

        // The format Utils.hasUserTokenExpired parses ("E, dd MMM yyyy HH:mm:ss Z").
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject result = new JsonObject();
        result.addProperty("access_token", token);
        result.addProperty("token_type", "bearer");
        result.addProperty("expires_in", TOKEN_LIFETIME_MS / 1000 - 1);
        result.addProperty("userName", user.get("userName").getAsString());
        result.addProperty("userId", user.getAsJsonObject("profile").get("userId").getAsString());
        result.addProperty(".issued", format.format(new Date(issued)));
        result.addProperty(".expires", format.format(new Date(issued + TOKEN_LIFETIME_MS)));
        result.addProperty("tokenIssued", format.format(new Date(issued)));
        result.addProperty("tokenExpires", format.format(new Date(issued + TOKEN_LIFETIME_MS)));
        return result;
    }

    /** The user's profile with the account's application essentials (S3 bucket and keys). */
    private JsonObject profileOf(JsonObject user) {
        JsonObject profile = user.getAsJsonObject("profile").deepCopy();
        profile.add("applicationEssentials", essentials(profile.get("accountId").getAsInt()));
        return profile;
    }

    private JsonElement essentials(int accountId) {
        JsonObject account = store.account(accountId);
        return account == null ? null : account.get("applicationEssentials").deepCopy();
    }

    /** Takes the editable fields of the sent UserProfile: names, phone and picture URL. */
    private Object updateProfile(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (isBlank(sent, "firstName") || isBlank(sent, "lastName")) {
            throw new ApiException(400, "First name and last name are required.");
        }
        JsonObject profile = request.profile();
        for (String field : new String[]{"firstName", "middleName", "lastName", "phoneNumber", "profilePicture"}) {
            if (sent.has(field)) {
                profile.add(field, sent.get(field));
            }
        }
        profile.addProperty("lastUpdatedDate", now());
        return Reply.baseResult("Profile updated successfully.");
    }

    private Object forgotPassword(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        JsonObject user = isBlank(sent, "email") ? null : store.user(sent.get("email").getAsString());
        if (user == null) {
            throw new ApiException(400, "No user is registered with this e-mail address.");
        }
        JsonObject reset = new JsonObject();
        reset.addProperty("email", user.get("userName").getAsString());
        reset.addProperty("requestedDate", now());
        store.list("passwordResets").add(reset);
        return Reply.baseResult("Password reset instructions have been sent to your e-mail.");
    }

    private Object changePassword(Request request) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (isBlank(sent, "currentPassword") || !sent.get("currentPassword").getAsString().equals(request.user.get("password").getAsString())) {
            throw new ApiException(400, "Incorrect password.");
        }
        String newPassword = isBlank(sent, "newPassword") ? "" : sent.get("newPassword").getAsString();
        if (newPassword.length() < 6 || newPassword.length() > 100) {
            throw new ApiException(400, "The new password must be at least 6 and at most 100 characters long.");
        }
        if (isBlank(sent, "confirmNewPassword") || !newPassword.equals(sent.get("confirmNewPassword").getAsString())) {
            throw new ApiException(400, "The new password and confirmation password do not match.");
        }
        request.user.addProperty("password", newPassword);
        return Reply.baseResult("Password changed successfully.");
    }

    /** Stores the sent UserTimeSlot array as the caller's slots. */
    private Object saveGeofence(Request request) throws ApiException {
        JsonElement sent = request.json();
        if (!sent.isJsonArray()) {
            throw new ApiException(400, "A list of time slots was expected.");
        }
        for (JsonElement element : sent.getAsJsonArray()) {
            JsonObject slot = element.getAsJsonObject().deepCopy();
            if (isBlank(slot, "id")) {
                slot.addProperty("id", Integer.toString(store.nextId("userTimeSlots", "id")));
            }
            slot.addProperty("userId", Integer.toString(request.userId()));
            slot.addProperty("isDataSync", true);
            store.list("userTimeSlots").add(slot);
        }
        return Reply.baseResult(sent.getAsJsonArray().size() + " time slot(s) saved.");
    }

    /** Registers (active) or inactivates the caller's push device, one record per user and token. */
    private Object device(Request request, boolean active) throws ApiException {
        JsonObject sent = request.jsonObject();
        if (isBlank(sent, "deviceToken")) {
            throw new ApiException(400, "Device token is required.");
        }
        String token = sent.get("deviceToken").getAsString();
        JsonObject record = null;
        for (JsonObject candidate : store.where("userDevices", "userId", Integer.toString(request.userId()))) {
            if (token.equals(candidate.get("deviceToken").getAsString())) {
                record = candidate;
            }
        }
        if (record == null) {
            if (!active) {
                return Reply.baseResult("No device is registered with this token.");
            }
            record = new JsonObject();
            record.addProperty("userDeviceId", store.nextId("userDevices", "userDeviceId"));
            record.addProperty("userId", request.userId());
            record.addProperty("deviceToken", token);
            store.list("userDevices").add(record);
        }
        record.add("platformId", sent.get("platformId"));
        record.addProperty("isActive", active);
        record.addProperty("lastUpdatedDate", now());
        return Reply.baseResult(active ? "Device registered." : "Device inactivated.");
    }

    private static boolean isBlank(JsonObject object, String field) {
        return !object.has(field) || object.get(field).isJsonNull() || object.get(field).getAsString().trim().isEmpty();
    }

    /** The API's date-time text, as Utils.getDateFromString reads it. */
    static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
