/*
 * Exercises GoogleCloudDevice end to end against DriveStore, which the tests also read and change
 * directly to play other clients. Each test starts signed in, with cloud authorization done and a
 * fresh session name. It writes saves, then alternates the main looper and update until an upload
 * finishes or a callback is recorded. It then checks the recorded callbacks and the remote
 * entries. Cases cover persistence across a new device, create-then-update uploads, hard and soft
 * conflicts, quota, listings with duplicates, remote-only reads, conflict resolution, cancel and
 * the metered-network policy.
 */
package com.quavorio;

import static com.quavorio.EngineShadows.shadow;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.ParentReference;
import com.quavorio.GoogleCloudDevice.SyncResult;
import com.quavorio.GoogleCloudDevice.UploadState;

import drive.DriveStore;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class GoogleCloudDeviceTest {
    /**
     * Static, so it keeps counting across tests. Each test gets a new session name, and folderId()
     * finds only that test's folder even if DriveStore kept earlier ones.
     */
    private static int sessions = 0;

    private MainActivity activity;
    private GoogleCloudDevice cloud;
    private EngineShadows.Cloud engine;
    private String sessionName;
    private int session;

    @Before
    public void signInWithASession() throws Exception {
        activity = EngineShadows.start();
        activity.signInHelper.requestUserSignIn();
        ShadowLooper.idleMainLooper();
        cloud = activity.cloudDevice;
        engine = shadow(cloud);
        cloud.allowMeteredConnection(true);
        // A zero-length frame is enough to start authorization for the signed-in account. The idle
        // that follows completes it before any test writes.
        cloud.update(0);
        ShadowLooper.idleMainLooper(); // the authorization's listener
        // The pre-increment gives session1 to the first test, session2 to the next, and so on.
        sessionName = "session" + ++sessions;
        session = cloud.createSession(sessionName);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private int write(String name, String description, String text) {
        byte[] data = bytes(text);
        return cloud.writeFile(name, description, data, data.length, session);
    }

    private void pumpUntil(BooleanSupplier done) throws InterruptedException {
        // Makes at most 1000 passes of about 5 ms each. The assert after the loop turns a timeout
        // into a failure instead of a hang.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); ++i) {
            ShadowLooper.idleMainLooper();
            // Each pass is a one-second frame, which is enough to start a pending upload.
            cloud.update(1);
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean uploaded(String name) {
        return cloud.getUploadState(name, session) == UploadState.Uploaded.ordinal();
    }

    private String folderId() throws Exception {
        // get(0) throws if the folder doesn't exist yet, so call this only after the device has
        // uploaded something to the session.
        return DriveStore.list("mimeType='application/vnd.google-apps.folder' and title='" + sessionName + "'").getItems().get(0).getId();
    }

    /** The remote entries of a name in the session's folder. */
    private List<File> remote(String name) throws Exception {
        return DriveStore.list("title='" + name + "' and '" + folderId() + "' in parents").getItems();
    }

    private EngineShadows.MetaData listing(int requestId) throws Exception {
        // Reading the size first makes the callback for this request the entry at index before,
        // however many listings came earlier.
        int before = engine.metaData.size();
        assertTrue(cloud.getMetaData(session, requestId));
        pumpUntil(() -> engine.metaData.size() > before);
        return engine.metaData.get(before);
    }

    private EngineShadows.ReadFile read(String name, int requestId) throws Exception {
        int before = engine.reads.size();
        cloud.readFile(name, session, requestId);
        pumpUntil(() -> engine.reads.size() > before);
        return engine.reads.get(before);
    }

    @Test
    public void sessionsAreReloadedByANewDeviceAndDeleted() throws Exception {
        assertEquals(SyncResult.None.ordinal(), write("slot1", "farm", "data"));
        cloud.saveAllSessions();

        // A second device on the same activity plays a restart. It can see only what
        // saveAllSessions stored.
        GoogleCloudDevice restarted = new GoogleCloudDevice(activity, activity.signInHelper);
        int reloaded = restarted.createSession(sessionName);
        byte[][] bytes = new byte[1][];
        int[] status = new int[1];
        // readLocalFile returns the description and fills one-element arrays as out parameters:
        // bytes[0] gets the data and status[0] gets a SyncResult ordinal.
        assertEquals("farm", restarted.readLocalFile("slot1", reloaded, bytes, status));
        assertEquals(SyncResult.None.ordinal(), status[0]);
        assertArrayEquals(bytes("data"), bytes[0]);
        // No update ran before the save, so the reloaded file was never uploaded.
        assertEquals(UploadState.NotUploaded.ordinal(), restarted.getUploadState("slot1", reloaded));

        assertTrue(restarted.deleteSession(reloaded));
        // Deleting twice shows that a session is removed only once. The read after it then fails.
        assertFalse(restarted.deleteSession(reloaded));
        restarted.readLocalFile("slot1", reloaded, bytes, status);
        assertEquals(SyncResult.Failed.ordinal(), status[0]);
    }

    @Test
    public void localSavesAreWrittenAndRead() throws Exception {
        // Uploads are held back here, so the file stays local.
        cloud.allowMeteredConnection(false);
        assertEquals(SyncResult.None.ordinal(), write("slot1", "farm", "data"));
        assertEquals(UploadState.NotUploaded.ordinal(), cloud.getUploadState("slot1", session));

        EngineShadows.ReadFile read = read("slot1", 7);
        // The expected record borrows read.bytes() because records compare arrays by reference.
        // The contents are checked on the next line.
        assertEquals(new EngineShadows.ReadFile("slot1", "farm", null, false, read.bytes(), SyncResult.None.ordinal(), 7), read);
        assertArrayEquals(bytes("data"), read.bytes());

        assertEquals(SyncResult.Failed.ordinal(), cloud.writeFile("x", "", null, 0, session + 1));
        int[] status = new int[1];
        // A missing name fails both ways: the synchronous local read and the asynchronous read
        // callback.
        cloud.readLocalFile("missing", session, new byte[1][], status);
        assertEquals(SyncResult.Failed.ordinal(), status[0]);
        assertEquals(SyncResult.Failed.ordinal(), read("missing", 8).status());
    }

    @Test
    public void authorizationStartsTheDriveClientAndConsentAsksAgain() throws Exception {
        // A new helper for the same activity has not signed in, so its device finds no cloud after
        // an update.
        GoogleCloudDevice signedOut = new GoogleCloudDevice(activity, new GoogleSignInHelper(activity));
        signedOut.update(0);
        assertFalse(signedOut.isCloudAvailable());
        assertTrue(cloud.isCloudAvailable());

        // A listing of the replaced client ends Failed.
        write("slot1", "farm", "data");
        int before = engine.metaData.size();
        cloud.getMetaData(session, 3);
        // An OK result with this request code replaces the Drive client while listing 3 is still
        // running. That listing then ends Failed, yet the cloud stays available.
        activity.onActivityResult(9002, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        pumpUntil(() -> engine.metaData.size() > before);
        assertEquals(SyncResult.Failed.ordinal(), engine.metaData.get(before).status());
        assertTrue(cloud.isCloudAvailable());

        // An upload of the replaced client is dropped, and the file is tried again on the new one,
        // which finds the entry that the dropped upload created.
        pumpUntil(() -> uploaded("slot1"));
        write("slot2", "farm", "data");
        // While this lock is held, the update starts the upload and the client is replaced, so the
        // upload is still in flight when it is dropped.
        synchronized (DriveStore.class) { // the server holds the upload
            cloud.update(1);
            assertEquals(UploadState.Uploading.ordinal(), cloud.getUploadState("slot2", session));
            activity.onActivityResult(9002, Activity.RESULT_OK, null);
            ShadowLooper.idleMainLooper();
        }
        pumpUntil(() -> !engine.uploadErrors.isEmpty());
        // The retry on the new client meets the entry the dropped upload created. The device
        // reports it as a hard Conflict (softConflict false) whose remote description is the same
        // farm.
        assertEquals(new EngineShadows.UploadError("slot2", "farm", "farm", false, SyncResult.Conflict.ordinal(), session),
                engine.uploadErrors.get(0));
    }

    @Test
    public void dirtyFilesAreCreatedThenUpdated() throws Exception {
        write("slot1", "farm", "first");
        cloud.update(1); // a frame of one second starts the upload
        assertEquals(UploadState.Uploading.ordinal(), cloud.getUploadState("slot1", session));
        pumpUntil(() -> uploaded("slot1"));
        List<File> entries = remote("slot1");
        assertEquals(1, entries.size());
        assertEquals("farm", entries.get(0).getDescription());
        assertArrayEquals(bytes("first"), DriveStore.download(entries.get(0).getId(), null));

        write("slot1", "farm 2", "second");
        // A new write marks the file NotUploaded again until the next upload finishes.
        assertEquals(UploadState.NotUploaded.ordinal(), cloud.getUploadState("slot1", session));
        pumpUntil(() -> uploaded("slot1"));
        // The second upload updates the existing entry instead of inserting another, so the id is
        // unchanged.
        assertEquals(entries.get(0).getId(), remote("slot1").get(0).getId());
        assertEquals("farm 2", remote("slot1").get(0).getDescription());
        assertArrayEquals(bytes("second"), DriveStore.download(entries.get(0).getId(), null));
        assertTrue(engine.uploadErrors.isEmpty());
    }

    @Test
    public void updateRefusedByAnotherClientsChangeIsAHardConflict() throws Exception {
        write("slot1", "farm", "first");
        pumpUntil(() -> uploaded("slot1"));
        // Another client changes the entry behind the device's back, so the device's next update
        // of it is refused.
        DriveStore.update(remote("slot1").get(0).getId(), new File().setDescription("other device"), bytes("theirs"), null);

        write("slot1", "farm 2", "mine");
        pumpUntil(() -> !engine.uploadErrors.isEmpty());
        // The report carries the local description, the other client's description as
        // conflictDescription and softConflict false. The remote bytes stay theirs.
        assertEquals(new EngineShadows.UploadError("slot1", "farm 2", "other device", false, SyncResult.Conflict.ordinal(), session),
                engine.uploadErrors.get(0));
        assertArrayEquals(bytes("theirs"), DriveStore.download(remote("slot1").get(0).getId(), null));
    }

    @Test
    public void updatePastTheQuotaReportsQuota() throws Exception {
        write("slot1", "farm", "small");
        pumpUntil(() -> uploaded("slot1"));
        // The quota is set one byte above current usage. Replacing "small" (5 bytes) with the
        // 23-byte text needs 18 more bytes, so the upload must exceed it.
        System.setProperty("drive.quota.bytes", Long.toString(DriveStore.about().getQuotaBytesUsed() + 1));
        try {
            write("slot1", "farm", "much larger than before");
            pumpUntil(() -> !engine.uploadErrors.isEmpty());
        } finally {
            // Cleared in finally so that a failed pump doesn't leave the quota in place for later
            // tests.
            System.clearProperty("drive.quota.bytes");
        }
        // A quota error carries no descriptions, and the file stays not uploaded.
        assertEquals(new EngineShadows.UploadError("slot1", null, null, false, SyncResult.Quota.ordinal(), session),
                engine.uploadErrors.get(0));
        assertFalse(uploaded("slot1"));
    }

    @Test
    public void listingReportsFilesConflictsAndDropsDuplicates() throws Exception {
        write("a", "local a", "a");
        write("b", "local b", "b");
        pumpUntil(() -> uploaded("a") && uploaded("b"));
        // a changes remotely after its upload with no local change since, so the listing reports a
        // soft conflict. Compare the hard conflict when a local update is refused.
        DriveStore.update(remote("a").get(0).getId(), new File().setDescription("remote a"), bytes("a2"), null);
        String keptB = remote("b").get(0).getId();
        // A second b in the folder is a duplicate. The listing drops it and keeps the entry the
        // device uploaded.
        DriveStore.insert(new File().setTitle("b").setDescription("copy of b").setParents(List.of(new ParentReference().setId(folderId()))), bytes("b2"));
        // c exists only remotely, so it is listed with its remote description and no conflict.
        DriveStore.insert(new File().setTitle("c").setDescription("remote c").setParents(List.of(new ParentReference().setId(folderId()))), bytes("c"));

        EngineShadows.MetaData listing = listing(4);
        assertEquals(SyncResult.None.ordinal(), listing.status());
        assertArrayEquals(new String[] {"a", "b", "c"}, listing.names());
        assertArrayEquals(new String[] {"local a", "local b", "remote c"}, listing.descriptions());
        assertArrayEquals(new String[] {"remote a", null, null}, listing.conflictDescriptions());
        assertArrayEquals(new boolean[] {true, false, false}, listing.softConflicts());
        assertEquals(1, remote("b").size());
        assertEquals(keptB, remote("b").get(0).getId());
    }

    @Test
    public void listingOfflineReportsLocalFiles() throws Exception {
        write("a", "local a", "a");
        pumpUntil(() -> uploaded("a"));
        DriveStore.insert(new File().setTitle("c").setParents(List.of(new ParentReference().setId(folderId()))), bytes("c"));
        // With uploads held back, the listing reports only local files: c is left out and no
        // conflicts appear.
        cloud.allowMeteredConnection(false);

        EngineShadows.MetaData listing = listing(5);
        assertEquals(SyncResult.None.ordinal(), listing.status());
        assertArrayEquals(new String[] {"a"}, listing.names());
        assertArrayEquals(new String[] {null}, listing.conflictDescriptions());
    }

    @Test
    public void readOfARemoteOnlyFileDownloadsAndStoresIt() throws Exception {
        write("a", "local a", "a");
        pumpUntil(() -> uploaded("a"));
        DriveStore.insert(new File().setTitle("c").setDescription("remote c").setParents(List.of(new ParentReference().setId(folderId()))), bytes("remote data"));
        // The read of c follows a listing that has reported c as remote-only.
        listing(1);

        EngineShadows.ReadFile read = read("c", 2);
        assertEquals(SyncResult.None.ordinal(), read.status());
        assertEquals("remote c", read.description());
        assertArrayEquals(bytes("remote data"), read.bytes());
        byte[][] bytes = new byte[1][];
        assertEquals("remote c", cloud.readLocalFile("c", session, bytes, new int[1]));
        assertArrayEquals(bytes("remote data"), bytes[0]);
        // After the download, the local copy matches the remote entry, so c counts as uploaded.
        assertTrue(uploaded("c"));
    }

    @Test
    public void conflictsAreResolvedWithLocalOrRemote() throws Exception {
        write("a", "local a", "mine a");
        write("b", "local b", "mine b");
        pumpUntil(() -> uploaded("a") && uploaded("b"));
        // With no conflict recorded, both resolve calls fail.
        assertEquals(SyncResult.Failed.ordinal(), cloud.resolveFileWithLocal("a", session));
        int[] status = new int[1];
        cloud.resolveFileWithRemote("a", session, status);
        assertEquals(SyncResult.Failed.ordinal(), status[0]);

        DriveStore.update(remote("a").get(0).getId(), new File().setDescription("remote a"), bytes("theirs a"), null);
        DriveStore.update(remote("b").get(0).getId(), new File().setDescription("remote b"), bytes("theirs b"), null);
        // The listing records a and b as conflicts, which the resolve calls below then settle.
        listing(1);

        // Resolving with the local copy uploads "mine a" over the remote change.
        assertEquals(SyncResult.None.ordinal(), cloud.resolveFileWithLocal("a", session));
        pumpUntil(() -> uploaded("a"));
        assertArrayEquals(bytes("mine a"), DriveStore.download(remote("a").get(0).getId(), null));

        // Resolving with the remote copy returns the remote description and stores the remote
        // bytes locally. The later listing shows no conflicts left.
        assertEquals("remote b", cloud.resolveFileWithRemote("b", session, status));
        assertEquals(SyncResult.None.ordinal(), status[0]);
        assertArrayEquals(bytes("theirs b"), read("b", 2).bytes());
        assertArrayEquals(new String[] {null, null}, listing(3).conflictDescriptions());
    }

    @Test
    public void progressAndCancelOfARunningListing() throws Exception {
        int before = engine.metaData.size();
        // While this lock is held, the request can't finish. Progress is 0 when read, and the
        // cancel arrives while the listing is running. The listing then ends Failed with progress
        // 1.
        synchronized (DriveStore.class) { // the server holds the request
            cloud.getMetaData(session, 9);
            assertEquals(0f, cloud.getProgress(9), 0f);
            cloud.cancelOperation(9);
        }
        pumpUntil(() -> engine.metaData.size() > before);
        assertEquals(SyncResult.Failed.ordinal(), engine.metaData.get(before).status());
        assertEquals(1f, cloud.getProgress(9), 0f);
    }

    @Test
    public void meteredNetworkUploadsOnlyWhenAllowed() throws Exception {
        cloud.allowMeteredConnection(false);
        write("a", "local a", "a");
        // Twenty one-second frames pass without an upload, so Robolectric's default network counts
        // as metered here.
        for (int i = 0; i < 20; ++i) {
            cloud.update(1);
        }
        assertEquals(UploadState.NotUploaded.ordinal(), cloud.getUploadState("a", session));
        cloud.allowMeteredConnection(true);
        pumpUntil(() -> uploaded("a"));

        cloud.allowMeteredConnection(false);
        write("a", "local a", "a2");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities unmetered = ShadowNetworkCapabilities.newInstance();
        shadowOf(unmetered).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Marking the active network not metered lets the upload go, even though metered
        // connections are still refused.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), unmetered);
        pumpUntil(() -> uploaded("a"));
    }
}
