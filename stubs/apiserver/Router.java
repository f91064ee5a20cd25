// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The shared route table. A path pattern is split at '/'; "{name}" takes one segment, a last
 * "{name...}" takes the rest of the path. Literal segments match in any case (as the real API's
 * routes do). Routes with a "{name...}" part are tried after all others.
 */
final class Router implements HttpHandler {

    interface Handler {
        /**
         * @return a Reply, or any other object to answer 200 with it as JSON
         */
        Object handle(Request request) throws ApiException;
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final boolean needsToken;
        final Handler handler;

        Route(String method, String pattern, boolean needsToken, Handler handler) {
            this.method = method;
            this.segments = pattern.replaceAll("^/+", "").split("/");
            this.needsToken = needsToken;
            this.handler = handler;
        }

        boolean hasRest() {
            return segments[segments.length - 1].endsWith("...}");
        }

        Map<String, String> match(String[] path) {
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String segment = segments[i];
                if (segment.endsWith("...}")) {
                    if (i >= path.length) {
                        return null;
                    }
                    vars.put(segment.substring(1, segment.length() - 4), String.join("/", java.util.Arrays.copyOfRange(path, i, path.length)));
                    return vars;
                }
                if (i >= path.length) {
                    return null;
                }
                if (segment.startsWith("{")) {
                    vars.put(segment.substring(1, segment.length() - 1), path[i]);
                } else if (!segment.equalsIgnoreCase(path[i])) {
                    return null;
                }
            }
            return segments.length == path.length ? vars : null;
        }
    }

    private final Store store;
    private final List<Route> routes = new ArrayList<>();
    boolean log;

    Router(Store store) {
        this.store = store;
    }

    /** A route under /api/ that needs "Authorization: bearer <token>" of a signed-in seed user. */
    void api(String method, String path, Handler handler) {
        routes.add(new Route(method, "api/" + path, true, handler));
    }

    /** A route outside /api/ that needs no token (the path is from the server root). */
    void open(String method, String path, Handler handler) {
        routes.add(new Route(method, path, false, handler));
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (ApiException e) {
            reply = error(e);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = error(new ApiException(500, "server_error", "An error has occurred."));
        }
        if (log) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + reply.status);
        }
        if (reply.contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        }
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        boolean noBody = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    private Reply dispatch(HttpExchange exchange) throws IOException, ApiException {
        // From the request line as sent: URI parsing would take a path like "//bucket/key" (pre-signed
        // URLs of an endpoint ending in '/') for an authority.
        String target = exchange.getRequestURI().toString();
        String[] path = segments(target.contains("?") ? target.substring(0, target.indexOf('?')) : target);
        String method = exchange.getRequestMethod();
        boolean pathKnown = false;
        for (boolean rest : new boolean[]{false, true}) {
            if (rest && path[0].equalsIgnoreCase("api")) {
                break; // an unknown /api/ path is not taken for an S3 bucket
            }
            for (Route route : routes) {
                Map<String, String> vars = route.hasRest() == rest ? route.match(path) : null;
                if (vars == null) {
                    continue;
                }
                pathKnown = true;
                if (!route.method.equalsIgnoreCase(method)) {
                    continue;
                }
                byte[] body;
                try (InputStream in = exchange.getRequestBody()) {
                    body = in.readAllBytes();
                }
                Request request = new Request(method, String.join("/", path), vars,
                        target.contains("?") ? target.substring(target.indexOf('?') + 1) : null,
                        exchange.getRequestHeaders(), body);
                synchronized (store) {
                    if (route.needsToken) {
                        request.user = signedInUser(request.header("Authorization"));
                    }
                    Object answer = route.handler.handle(request);
                    return answer instanceof Reply ? (Reply) answer : Reply.json(200, answer);
                }
            }
        }
        // On an S3 object path such as "/bucket/key", any method other than PUT or GET, HEAD and
        // DELETE included, ends here in a 405 with the JSON body built by error(). Amazon S3
        // itself answers HEAD with the object's headers, carries out DELETE, and sends its errors
        // as XML.
        if (pathKnown) {
            throw new ApiException(405, "method_not_allowed", "The requested resource does not support http method '" + method + "'.");
        }
        throw new ApiException(404, "No HTTP resource was found that matches the request URI '" + exchange.getRequestURI() + "'.");
    }

    private JsonObject signedInUser(String authorization) throws ApiException {
        if (authorization != null && authorization.regionMatches(true, 0, "bearer ", 0, 7)) {
            JsonObject session = store.tokens.get(authorization.substring(7).trim());
            if (session != null && session.get("expires").getAsLong() > System.currentTimeMillis()) {
                JsonObject user = store.user(session.get("userName").getAsString());
                if (user != null) {
                    return user;
                }
            }
        }
        throw new ApiException(401, "Authorization has been denied for this request.");
    }

    private static Reply error(ApiException e) {
        JsonObject body = new JsonObject();
        body.addProperty("error", e.error);
        body.addProperty("error_description", e.getMessage());
        body.addProperty("message", e.getMessage());
        return Reply.json(e.status, body);
    }

    private static String[] segments(String rawPath) {
        String[] raw = rawPath.replaceAll("^/+", "").split("/", -1);
        String[] decoded = new String[raw.length];
        for (int i = 0; i < raw.length; i++) {
            decoded[i] = URLDecoder.decode(raw[i].replace("+", "%2B"), StandardCharsets.UTF_8);
        }
        return decoded;
    }
}
