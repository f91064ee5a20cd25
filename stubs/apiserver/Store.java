// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server's in-memory data: the collections of the seed file (changed in place by the
 * endpoints), the issued tokens and the stored S3 objects. The router holds this object's lock
 * while a handler runs; take it too when reading from another thread (a test).
 */
public final class Store {
    private final JsonObject data;
    /** access token → {userName, expires (epoch ms)} */
    final Map<String, JsonObject> tokens = new HashMap<>();
    /** "bucket/key" → stored object */
    final Map<String, StoredObject> objects = new HashMap<>();

    static final class StoredObject {
        final String contentType;
        final byte[] bytes;

        StoredObject(String contentType, byte[] bytes) {
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    Store(JsonObject seed) {
        this.data = seed;
    }

    static Store load(Path seedFile) throws IOException {
        return new Store(JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** The named collection (a live array), created empty when the seed has none. */
    public synchronized JsonArray list(String collection) {
        if (!data.has(collection)) {
            data.add(collection, new JsonArray());
        }
        return data.getAsJsonArray(collection);
    }

    /** The records of a collection whose field, read as text, equals value. */
    public synchronized List<JsonObject> where(String collection, String field, String value) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : list(collection)) {
            JsonObject record = element.getAsJsonObject();
            if (record.has(field) && !record.get(field).isJsonNull() && record.get(field).getAsString().equals(value)) {
                found.add(record);
            }
        }
        return found;
    }

    /** The first record whose field equals value, or null. */
    public synchronized JsonObject find(String collection, String field, String value) {
        List<JsonObject> found = where(collection, field, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** One more than the largest numeric idField in the collection. */
    public synchronized int nextId(String collection, String idField) {
        int max = 0;
        for (JsonElement element : list(collection)) {
            JsonElement id = element.getAsJsonObject().get(idField);
            if (id != null && !id.isJsonNull()) {
                max = Math.max(max, Integer.parseInt(id.getAsString()));
            }
        }
        return max + 1;
    }

    /** The seed user with this user name (case-insensitive, as e-mail addresses are), or null. */
    public synchronized JsonObject user(String userName) {
        for (JsonElement element : list("users")) {
            JsonObject user = element.getAsJsonObject();
            if (userName != null && user.get("userName").getAsString().equalsIgnoreCase(userName.trim())) {
                return user;
            }
        }
        return null;
    }

    public synchronized JsonObject account(int accountId) {
        return find("accounts", "accountId", Integer.toString(accountId));
    }

    /** Bytes stored under bucket/key by an S3 PUT, or null. */
    public synchronized byte[] object(String bucket, String key) {
        StoredObject object = objects.get(bucket + "/" + key);
        return object == null ? null : object.bytes;
    }

    /** true for JSON true and for the text "true" in any case. */
    static boolean isTrue(JsonElement value) {
        return value != null && !value.isJsonNull() && value.getAsString().equalsIgnoreCase("true");
    }
}
