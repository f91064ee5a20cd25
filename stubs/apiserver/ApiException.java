// Stand-in for the YottaGuard API server, written from the app's callers; not the real server.
package apiserver;

/**
 * A refused request: answered with the status and an error body of the app's Error shape
 * ({error, error_description, message}).
 */
final class ApiException extends Exception {
    private static final long serialVersionUID = 1L;

    final int status;
    final String error;

    ApiException(int status, String error, String description) {
        super(description);
        this.status = status;
        this.error = error;
    }

    ApiException(int status, String description) {
        this(status, status == 401 ? "unauthorized" : status == 404 ? "not_found" : "invalid_request", description);
    }
}
