/*
 * Plays the engine from start to finish and prints each native callback that the EngineShadows
 * shadows record. It signs in interactively, writes two saves to one cloud session and pumps until
 * both are uploaded. It then lists the session's metadata and reads slot2 back. Last, it
 * initialises IAP with the test's product XML and buys product 1. Each asynchronous step is
 * awaited with pump, whose condition reads a device's state or a recorded callback list.
 */
package com.quavorio;

import static com.quavorio.EngineShadows.shadow;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start with the engine's part played: starts MainActivity, calls the devices as
 * the native engine would and prints every native callback. Not part of the test run; the README
 * says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {
    /**
     * Has no pass limit, so a condition that never holds keeps it looping. Each pass runs the main
     * looper's queued tasks, then the device's update, then sleeps 10 ms so other threads can
     * progress.
     */
    private static void pump(Runnable update, BooleanSupplier done) throws InterruptedException {
        while (!done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            update.run();
            Thread.sleep(10);
        }
    }

    @Test
    public void run() throws Exception {
        MainActivity activity = EngineShadows.start();
        EngineShadows.Main main = shadow(activity);
        // start() has already run onStart, so this prints the outcome of the silent sign-in before
        // the interactive one is asked for.
        System.out.println("start: silent sign-in, signed in " + activity.signInHelper.isSignedIn()
                + ", profile sync callbacks " + main.profileSyncs);
        activity.signInHelper.requestUserSignIn();
        // Idling the main looper lets work that the sign-in request queued there run before the
        // state is printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("interactive sign-in: signed in " + activity.signInHelper.isSignedIn() + " as "
                + activity.signInHelper.getAccountId() + ", profile sync callbacks " + main.profileSyncs);

        GoogleCloudDevice cloud = activity.cloudDevice;
        EngineShadows.Cloud engine = shadow(cloud);
        // With metered connections refused, the device holds back uploads, as the cloud device
        // tests show.
        cloud.allowMeteredConnection(true);
        int session = cloud.createSession("savegames");
        for (String slot : new String[] {"slot1", "slot2"}) {
            byte[] data = ("farm of " + slot).getBytes(StandardCharsets.UTF_8);
            cloud.writeFile(slot, "description of " + slot, data, data.length, session);
        }
        // Each pass gives update a frame of a tenth of a second.
        pump(() -> cloud.update(0.1f), () -> cloud.getUploadState("slot1", session) == 0
                && cloud.getUploadState("slot2", session) == 0);
        System.out.println("cloud available " + cloud.isCloudAvailable() + ", both saves uploaded, upload errors "
                + engine.uploadErrors);

        // The request id 1 comes back as requestId in the recorded callback.
        cloud.getMetaData(session, 1);
        pump(() -> cloud.update(0.1f), () -> !engine.metaData.isEmpty());
        EngineShadows.MetaData list = engine.metaData.get(0);
        System.out.println("nativeCallbackGetMetaData: names " + Arrays.toString(list.names()) + ", descriptions "
                + Arrays.toString(list.descriptions()) + ", conflicts " + Arrays.toString(list.conflictDescriptions())
                + ", status " + list.status() + ", request " + list.requestId());

        cloud.readFile("slot2", session, 2);
        pump(() -> cloud.update(0.1f), () -> !engine.reads.isEmpty());
        EngineShadows.ReadFile read = engine.reads.get(0);
        System.out.println("nativeCallbackOnReadFileFinished: " + read.name() + ", " + read.description() + ", \""
                + new String(read.bytes(), StandardCharsets.UTF_8) + "\", status " + read.status()
                + ", request " + read.requestId());

        GoogleIAPDevice iap = activity.iapDevice;
        EngineShadows.IAP store = shadow(iap);
        // The product ids here are the numeric productId values in GoogleIAPDeviceTest.PRODUCTS,
        // so 1 is coins_small.
        System.out.println("IAP init " + iap.init(GoogleIAPDeviceTest.PRODUCTS) + ", loaded " + iap.isLoaded()
                + ", price of product 1 " + iap.getPrice(1) + ", " + iap.getDescription(1));
        iap.startPurchase(1);
        pump(() -> iap.update(100), () -> !store.purchases.isEmpty());
        int[] outcome = store.purchases.get(0);
        // The device passes the outcome as the PurchaseOutcome ordinal, so values()[ordinal] gives
        // back its name.
        System.out.println("nativeCallbackPurchaseComplete: product " + outcome[0] + ", outcome "
                + GoogleIAPDevice.PurchaseOutcome.values()[outcome[1]]);
    }
}
