// Stand-in for the YottaGuard API server and its S3 bucket, written from the app's callers; not the real server.
package apiserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The API server stand-in: a small HTTP server (JDK com.sun.net.httpserver + Gson) on 127.0.0.1 that
 * answers the app's REST API (UrlBuilder) and S3-style file PUT/GET from an in-memory Store seeded
 * by one JSON file (stubs/apiserver/seed.json). The app reaches it through the settings
 * -Dyotta.api.url=getBaseUrl() and -Dyotta.s3.url=getS3Url().
 *
 * Adding endpoints and data for a module:
 * 1. Write one class per area (like AccountRoutes) taking the Store, with a register(Router) that calls
 *    router.api("GET", "Inspections/Get/{id}", this::list) for bearer-token routes under /api/
 *    (request.user is then the signed-in seed user), or router.open(...) for routes without a token.
 * 2. A handler reads request.var/query/json()/form() and returns any object (answered 200 as JSON),
 *    a Reply (own status, type, bytes), or throws ApiException(status, message) (Error-shaped body).
 * 3. Add one line for the class in start() below.
 * 4. Seed data: add a top-level collection to seed.json; read and change it through store.list(name),
 *    find, where and nextId; tag records with "accountId" / "userId" to scope them to the caller.
 */
public final class ApiServer {
    public static final String DEFAULT_SEED = "stubs/apiserver/seed.json";

    private final HttpServer server;
    private final Store store;

    private ApiServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the default seed file (path from the project root). */
    public static ApiServer start(int port) throws IOException {
        return start(port, Paths.get(DEFAULT_SEED), false);
    }

    public static ApiServer start(int port, Path seedFile, boolean log) throws IOException {
        Store store = Store.load(seedFile);
        Router router = new Router(store);
        router.log = log;
        new AccountRoutes(store).register(router);
        new ZoneSiteRoutes(store).register(router);
        new InspectionRoutes(store).register(router);
        new WorkOrderRoutes(store).register(router);
        new TemplateWoRoutes(store).register(router);
        new TimeClockRoutes(store).register(router);
        new TemplateWoFlowRoutes(store).register(router);
        new S3Routes(store).register(router);
        new InspectionFlowRoutes(store).register(router);
        new EmailRoutes(store).register(router);
        new ProjectRoutes(store).register(router);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", router);
        server.start();
        return new ApiServer(server, store);
    }

    /** The API domain, e.g. http://127.0.0.1:40123 (the token at /token, the API under /api/). */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The S3 endpoint, with the trailing '/' that YottaStorageService's URLs expect. */
    public String getS3Url() {
        return getBaseUrl() + "/";
    }

    public Store store() {
        return store;
    }

    public void stop() {
        server.stop(0);
    }

    /** Usage: ApiServer [port, default 8080; 0 = free] [seed file, default stubs/apiserver/seed.json] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = Paths.get(args.length > 1 ? args[1] : DEFAULT_SEED);
        ApiServer server = start(port, seed, true);
        System.out.println("API server stand-in at " + server.getBaseUrl());
        System.out.println("App settings: -Dyotta.api.url=" + server.getBaseUrl() + " -Dyotta.s3.url=" + server.getS3Url());
    }
}
