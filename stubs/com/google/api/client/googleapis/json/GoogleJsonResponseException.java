/*
 * Stand-in for the Google API client's error response: part of the Drive replacement. b() is the
 * HTTP status.
 */
package com.google.api.client.googleapis.json;

import java.io.IOException;

public class GoogleJsonResponseException extends IOException {
    private final int status;

    public GoogleJsonResponseException(int status, String message) {
        super(status + " " + message);
        this.status = status;
    }

    /** The HTTP status code. */
    public int b() {
        return status;
    }
}
