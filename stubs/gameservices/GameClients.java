/*
 * Stand-in for the game-services client factory: a plain stand-in, not the real library. The
 * player counts as signed in once signIn() has succeeded in this process.
 */
package gameservices;

import android.app.Activity;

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
            return new Task<>(signedIn ? new Player(ACCOUNT_ID) : null);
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
