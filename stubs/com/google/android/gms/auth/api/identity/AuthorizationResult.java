/*
 * Stand-in for the Play services authorization result: a plain stand-in, not the real library.
 * The stand-in grants at once, so no consent screen (resolution) is ever needed.
 */
package com.google.android.gms.auth.api.identity;

import android.app.PendingIntent;

public final class AuthorizationResult {
    private final String accessToken;

    public AuthorizationResult(String accessToken) {
        this.accessToken = accessToken;
    }

    /** Whether the user must give consent first. */
    public boolean hasResolution() {
        return false;
    }

    /** The consent screen to start, when hasResolution() is true. */
    public PendingIntent getPendingIntent() {
        return null;
    }

    /** The OAuth access token. */
    public String getAccessToken() {
        return accessToken;
    }
}
