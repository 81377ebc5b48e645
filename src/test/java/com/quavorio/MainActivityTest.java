/*
 * Robolectric tests of the app's entry activity. The launcher intent must resolve to MainActivity,
 * and each test then starts one through EngineShadows.start() and checks its signInHelper,
 * wifiDevice, cloudDevice and iapDevice fields. The sign-in tests read profileSyncs from the
 * engine shadow as a running count across steps. They idle the main looper after each sign-in
 * request so that work posted there has run before the checks.
 */
package com.quavorio;

import static com.quavorio.EngineShadows.shadow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsMainActivityWithTheDevices() throws Exception {
        // setPackage limits resolution to this app, so a launcher activity of another app cannot
        // answer.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.quavorio");
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        MainActivity activity = EngineShadows.start();
        assertNotNull(activity.signInHelper);
        assertNotNull(activity.wifiDevice);
        assertNotNull(activity.cloudDevice);
        assertNotNull(activity.iapDevice);
    }

    @Test
    public void silentSignInWithNobodySignedIn() throws Exception {
        MainActivity activity = EngineShadows.start();
        assertFalse(activity.signInHelper.isSignedIn());
        // Starting the activity already gives one profile sync, though no account is signed in.
        assertEquals(1, EngineShadows.<EngineShadows.Main>shadow(activity).profileSyncs);
    }

    @Test
    public void interactiveSignInKeepsTheAccount() throws Exception {
        MainActivity activity = EngineShadows.start();
        EngineShadows.Main engine = shadow(activity);
        activity.signInHelper.requestUserSignIn();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.signInHelper.isSignedIn());
        assertEquals(gameservices.GameClients.ACCOUNT_ID, activity.signInHelper.getAccountId());
        // The count grows from 1 at start to 2 with the interactive sign-in.
        assertEquals(2, engine.profileSyncs);

        activity.signInHelper.trySilentSignIn();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.signInHelper.isSignedIn());
        // A silent sign-in with the kept account adds a third sync.
        assertEquals(3, engine.profileSyncs);
    }

    @Test
    public void wifiDeviceHasManagerAndMulticastLock() throws Exception {
        WifiDevice wifi = EngineShadows.start().wifiDevice;
        assertNotNull(wifi.getWifiManager());
        // getDeclaredField finds the field whatever its access, and setAccessible lets get read
        // it.
        Field lock = WifiDevice.class.getDeclaredField("multicastLock");
        lock.setAccessible(true);
        assertNotNull(lock.get(wifi));
    }
}
