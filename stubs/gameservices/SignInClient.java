/*
 * Stand-in for the game-services sign-in client: a plain stand-in, not the real library. An
 * interactive sign-in always succeeds.
 */
package gameservices;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SignInClient {
    SignInClient() {
    }

    public Task<AuthenticationResult> checkAuthentication() {
        return Tasks.forResult(new AuthenticationResult(GameClients.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        GameClients.signedIn = true;
        return checkAuthentication();
    }

    public static final class AuthenticationResult {
        private final boolean authenticated;

        AuthenticationResult(boolean authenticated) {
            this.authenticated = authenticated;
        }

        public boolean isAuthenticated() {
            return authenticated;
        }
    }
}
