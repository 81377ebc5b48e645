/*
 * Stand-in for a request of the Google API client: part of the Drive replacement. Every request
 * runs the client's initializer, as a real client does, and one without a bearer token is refused
 * with 401.
 */
package s2;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.io.IOException;

import u2.HttpHeaders;
import u2.HttpRequest;
import u2.l_2;

public abstract class b_2<T> {
    private final l_2 initializer;
    private final HttpHeaders headers = new HttpHeaders();

    protected b_2(l_2 initializer) {
        this.initializer = initializer;
    }

    /** The request's own headers. */
    public HttpHeaders u() {
        return headers;
    }

    /** Sends the request and returns the parsed response. */
    public T k() throws IOException {
        return execute(send());
    }

    /** Runs the initializer and checks the authorization; returns the headers that are sent. */
    protected HttpHeaders send() throws IOException {
        HttpRequest request = new HttpRequest(headers.copy());
        initializer.a(request);
        String authorization = request.f().getAuthorization();
        if (authorization == null || !authorization.matches("Bearer \\S+")) {
            throw new GoogleJsonResponseException(401, "Login Required");
        }
        return request.f();
    }

    protected abstract T execute(HttpHeaders sent) throws IOException;
}
