/*
 * Stand-in for the Play services authorization client: a plain stand-in, not the real library.
 * It grants the requested scopes at once, with a fresh access token each time.
 */
package z0;

import android.app.Activity;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;

import java.util.UUID;
import java.util.function.Consumer;

public final class c_2 {
    /** The authorization client of an activity. */
    public static c_2 a(Activity activity) {
        return new c_2();
    }

    /** Asks for the request's scopes; the task is complete when handed out. */
    public Task a(AuthorizationRequest request) {
        return new Task(new AuthorizationResult("stand-in-" + UUID.randomUUID()));
    }

    public static final class Task {
        private final AuthorizationResult result;

        Task(AuthorizationResult result) {
            this.result = result;
        }

        /** Calls the listener with the result of a granted authorization. */
        public Task f(Consumer<AuthorizationResult> onSuccess) {
            onSuccess.accept(result);
            return this;
        }

        /** The stand-in never fails, so the listener is never called. */
        public Task d(Consumer<Exception> onFailure) {
            return this;
        }
    }
}
