/*
 * Replaces the native callbacks of MainActivity, GoogleCloudDevice and GoogleIAPDevice with
 * Robolectric shadow methods. These append each call's arguments to public lists or counters on
 * the shadow, which tests reach through shadow(). Robolectric keeps one shadow per object, and
 * nothing clears the lists. Tests therefore note a list's size before a request and read the entry
 * at that index once the list grows. Network sends every connection of the Drive client's
 * transport to DriveStore.Connection. start() resets a static sign-in flag before building the
 * activity.
 */
package com.quavorio;

import android.app.Activity;

import drive.DriveStore;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The native engine's side: shadows (named in robolectric.properties) that record the native
 * callbacks of each object, and the engine's way of starting the program.
 */
public class EngineShadows {
    public record MetaData(String[] names, String[] descriptions, String[] conflictDescriptions,
                           boolean[] softConflicts, int status, int requestId) {}

    /**
     * A record's equals compares its array fields by reference. Tests that compare a whole
     * ReadFile therefore build the expected one with the recorded byte array and check the
     * contents separately.
     */
    public record ReadFile(String name, String description, String conflictDescription,
                           boolean softConflict, byte[] bytes, int status, int requestId) {}

    public record UploadError(String name, String description, String conflictDescription,
                              boolean softConflict, int errorCode, int sessionId) {}

    @Implements(MainActivity.class)
    public static class Main extends ShadowActivity {
        /**
         * Counts calls on this activity only, since each activity gets its own shadow.
         */
        public int profileSyncs;

        @Implementation
        protected void nativeCallbackOnFinishUserProfileSync() {
            profileSyncs++;
        }
    }

    @Implements(GoogleCloudDevice.class)
    public static class Cloud {
        public final List<MetaData> metaData = new ArrayList<>();
        public final List<ReadFile> reads = new ArrayList<>();
        public final List<UploadError> uploadErrors = new ArrayList<>();

        @Implementation
        protected void nativeCallbackGetMetaData(String[] names, String[] descriptions, String[] conflictDescriptions,
                                                 boolean[] softConflicts, int status, int requestId) {
            metaData.add(new MetaData(names, descriptions, conflictDescriptions, softConflicts, status, requestId));
        }

        @Implementation
        protected void nativeCallbackOnReadFileFinished(String name, String description, String conflictDescription,
                                                        boolean softConflict, byte[] bytes, int status, int requestId) {
            reads.add(new ReadFile(name, description, conflictDescription, softConflict, bytes, status, requestId));
        }

        @Implementation
        protected void nativeHandleUploadError(String name, String description, String conflictDescription,
                                               boolean softConflict, int errorCode, int sessionId) {
            uploadErrors.add(new UploadError(name, description, conflictDescription, softConflict, errorCode, sessionId));
        }
    }

    @Implements(GoogleIAPDevice.class)
    public static class IAP {
        /** Each callback as {productId, outcome}. */
        public final List<int[]> purchases = new ArrayList<>();

        @Implementation
        protected void nativeCallbackPurchaseComplete(int productId, int outcome) {
            // The outcome is stored as the ordinal the device passes.
            purchases.add(new int[] {productId, outcome});
        }
    }

    /** The network, as the Drive client's transport opens it: every connection reaches the Drive server stand-in. */
    @Implements(className = "com.google.api.client.http.javanet.DefaultConnectionFactory")
    public static class Network {
        @Implementation
        protected HttpURLConnection openConnection(URL url) {
            return new DriveStore.Connection(url);
        }
    }

    /** Starts MainActivity with nobody signed in to the sign-in stand-in yet. */
    public static MainActivity start() throws ReflectiveOperationException {
        // signedIn is static, since it is set with a null target, so it outlives an activity.
        // Resetting it before setup keeps an earlier sign-in from reaching this activity's silent
        // sign-in.
        Field signedIn = gameservices.GameClients.class.getDeclaredField("signedIn");
        signedIn.setAccessible(true);
        signedIn.set(null, false);
        // setup() runs create, start and resume, so onStart's silent sign-in has run before this
        // returns.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static <T> T shadow(Object object) {
        // The return type is inferred at the call site, so asking for the wrong shadow class fails
        // with a ClassCastException at that assignment.
        return Shadow.extract(object);
    }
}
