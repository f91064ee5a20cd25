// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request as a handler sees it: path variables, query, headers, body and, on /api/ routes,
 * the signed-in seed user.
 */
final class Request {
    final String method;
    final String path;
    final Map<String, String> vars;
    final Map<String, String> query;
    final Headers headers;
    final byte[] body;
    /** The seed user whose bearer token came with the request (null on open routes). */
    JsonObject user;

    Request(String method, String path, Map<String, String> vars, String rawQuery, Headers headers, byte[] body) {
        this.method = method;
        this.path = path;
        this.vars = vars;
        this.query = decodeForm(rawQuery);
        this.headers = headers;
        this.body = body;
    }

    String var(String name) {
        return vars.get(name);
    }

    String query(String name) {
        return query.get(name);
    }

    String header(String name) {
        return headers.getFirst(name);
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as JSON, without the device's own file paths ("localPath"), which mean nothing off
     * the device; a body that is not JSON is refused with 400.
     */
    JsonElement json() throws ApiException {
        try {
            JsonElement element = JsonParser.parseString(text());
            if (element.isJsonNull()) {
                throw new ApiException(400, "The request body is empty.");
            }
            return withoutLocalPaths(element);
        } catch (JsonParseException e) {
            throw new ApiException(400, "The request body is not valid JSON.");
        }
    }

    private static JsonElement withoutLocalPaths(JsonElement element) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().remove("localPath");
            element.getAsJsonObject().entrySet().forEach(field -> withoutLocalPaths(field.getValue()));
        } else if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(Request::withoutLocalPaths);
        }
        return element;
    }

    JsonObject jsonObject() throws ApiException {
        JsonElement element = json();
        if (!element.isJsonObject()) {
            throw new ApiException(400, "A JSON object was expected.");
        }
        return element.getAsJsonObject();
    }

    /** The body as an application/x-www-form-urlencoded form. */
    Map<String, String> form() {
        return decodeForm(text());
    }

    /** The signed-in user's profile. */
    JsonObject profile() {
        return user.getAsJsonObject("profile");
    }

    int userId() {
        return profile().get("userId").getAsInt();
    }

    int accountId() {
        return profile().get("accountId").getAsInt();
    }

    static Map<String, String> decodeForm(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return values;
        }
        for (String pair : encoded.split("&")) {
            int separator = pair.indexOf('=');
            String name = separator < 0 ? pair : pair.substring(0, separator);
            String value = separator < 0 ? "" : pair.substring(separator + 1);
            values.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
