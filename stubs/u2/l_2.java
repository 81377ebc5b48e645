/*
 * Stand-in for the request initializer of the Google API client: part of the Drive replacement.
 * It runs before every request is sent.
 */
package u2;

import java.io.IOException;

public interface l_2 {
    void a(HttpRequest request) throws IOException;
}
