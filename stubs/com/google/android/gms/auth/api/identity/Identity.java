/*
 * Stand-in for the Play services identity entry point: a plain stand-in, not the real library.
 */
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public final class Identity {
    private Identity() {
    }

    /** The authorization client of an activity. */
    public static AuthorizationClient getAuthorizationClient(Activity activity) {
        return new AuthorizationClient();
    }
}
