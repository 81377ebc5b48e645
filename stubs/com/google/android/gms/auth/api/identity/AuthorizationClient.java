/*
 * Stand-in for the Play services authorization client: a plain stand-in, not the real library.
 * It grants the requested scopes at once, with a fresh access token each time.
 */
package com.google.android.gms.auth.api.identity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public final class AuthorizationClient {
    AuthorizationClient() {
    }

    /** Asks for the request's scopes; the task is complete when handed out. */
    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        return Tasks.forResult(new AuthorizationResult("stand-in-" + UUID.randomUUID()));
    }
}
