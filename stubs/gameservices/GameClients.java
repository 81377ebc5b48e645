/*
 * Stand-in for the game-services client factory: a plain stand-in, not the real library. The
 * player counts as signed in once signIn() has succeeded in this process.
 */
package gameservices;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GameClients {
    /** The stand-in's player account id. */
    public static final String ACCOUNT_ID = "stand-in-player";

    static volatile boolean signedIn = false;

    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient();
    }

    public static ProfileClient getProfileClient(Activity activity) {
        return new ProfileClient();
    }

    public static final class ProfileClient {
        /** Fails while nobody is signed in. */
        public Task<Player> loadCurrentProfile() {
            return signedIn ? Tasks.forResult(new Player(ACCOUNT_ID))
                    : Tasks.forException(new IllegalStateException("Nobody is signed in"));
        }
    }

    public static final class Player {
        private final String accountId;

        Player(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }
    }
}
