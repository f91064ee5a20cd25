// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An answer with its own status, content type, headers and bytes. Handlers return one when a plain
 * 200 JSON answer does not fit.
 */
final class Reply {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    final int status;
    final String contentType;
    final byte[] body;
    final Map<String, String> headers = new LinkedHashMap<>();

    private Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    static Reply bytes(int status, String contentType, byte[] body) {
        return new Reply(status, contentType, body);
    }

    /** The API's BaseResult body {message, statusCode, successful} of a request that went through. */
    static JsonObject baseResult(String message) {
        JsonObject result = new JsonObject();
        result.addProperty("message", message);
        result.addProperty("statusCode", 200);
        result.addProperty("successful", true);
        return result;
    }

    Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }
}
