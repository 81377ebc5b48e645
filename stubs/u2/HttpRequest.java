/*
 * Stand-in for an outgoing HTTP request of the Google API client: part of the Drive replacement.
 */
package u2;

public final class HttpRequest {
    private final HttpHeaders headers;

    public HttpRequest(HttpHeaders headers) {
        this.headers = headers;
    }

    /** The request's headers. */
    public HttpHeaders f() {
        return headers;
    }
}
