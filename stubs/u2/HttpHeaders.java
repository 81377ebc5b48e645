/*
 * Stand-in for the HTTP headers of the Google API client: part of the Drive replacement. Only the
 * headers that the Drive requests use.
 */
package u2;

public final class HttpHeaders {
    private String authorization;
    private String ifMatch;

    /** Sets the Authorization header. */
    public HttpHeaders E(String authorization) {
        this.authorization = authorization;
        return this;
    }

    /** Sets the If-Match header. */
    public HttpHeaders K(String ifMatch) {
        this.ifMatch = ifMatch;
        return this;
    }

    public String getAuthorization() {
        return authorization;
    }

    public String getIfMatch() {
        return ifMatch;
    }

    public HttpHeaders copy() {
        return new HttpHeaders().E(authorization).K(ifMatch);
    }
}
