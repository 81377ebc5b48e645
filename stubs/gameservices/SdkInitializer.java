/*
 * Stand-in for the game-services SDK initializer: a plain stand-in, not the real library. There is
 * nothing to initialize.
 */
package gameservices;

import android.content.Context;

public final class SdkInitializer {
    public static void initialize(Context context) {
    }
}
