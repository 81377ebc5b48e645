/*
 * Keeps named sessions of files in app-private local storage and mirrors them to Drive, in one
 * hidden app-data folder per session. Callers write and read local copies through the public
 * methods, and the host calls update repeatedly. Each update call starts authorization once the
 * user is signed in, dispatches at most one queued event, and starts background uploads for dirty
 * files once their countdown runs out. Background threads that list metadata, download or upload
 * never change session state; they enqueue DeviceEvent objects whose dispatch, run from update,
 * merges remote info, persists metadata to SharedPreferences and calls the native callbacks.
 * Conflicts come from comparing the etag last synced with the current remote etag, and events
 * started by a replaced Drive client report failure.
 */
package com.quavorio;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class GoogleCloudDevice {

  /**
   * Only the ordinal crosses to native code as a status, so the order of these constants is part
   * of the interface.
   */
  enum SyncResult {
    None, Failed, Conflict, Quota
  }

  /**
   * getUploadState returns the ordinal, so the order here must match what native code expects.
   */
  enum UploadState {
    Uploaded, NotUploaded, Uploading
  }

  /**
   * Holds one named group of files: the file bodies live in an app directory named after the
   * session and the per-file metadata in a SharedPreferences file suffixed with the name. Two
   * sessions created with the same name therefore share both.
   */
  private class Session {
    Session(String n, int i) {
      name = n;
      id = i;
      files = new ArrayList<CloudFile>();
      directory = activity.getDir(n, Context.MODE_PRIVATE);
      prefs = activity.getSharedPreferences("CloudDevice_Session_LocalMetaData_" + name, Context.MODE_PRIVATE);
      folderLock = new ReentrantLock();
      folderId = null;
      folderClient = null;

      // Must come after prefs and files are assigned, since loading reads the one and fills the
      // other.
      loadMetadata();
    }

    /**
     * Linear search by exact name. A created entry is unstored and exists only in memory;
     * saveMetadata writes it only after it gets a local copy.
     */
    private CloudFile findFile(String name, boolean createIfNotExist) {
      for (CloudFile file : files) {
        if (file.name.equals(name)) {
          return file;
        }
      }
      if (createIfNotExist) {
        CloudFile file = new CloudFile(name, this);
        files.add(file);
        return file;
      }
      return null;
    }

    /**
     * Rebuilds the list from the numSlots count and the slotN keys written by saveMetadata; a slot
     * with an empty file name is skipped. Remote info starts empty and is only filled by a later
     * metadata event.
     */
    private void loadMetadata() {
      int numSlots = prefs.getInt("numSlots", 0);
      files.clear();
      try {
        for (int index = 0; index < numSlots; ++index) {
          String fileName = prefs.getString("slot" + index + "fileName", "");
          if (!fileName.isEmpty()) {
            CloudFile file = new CloudFile(fileName, this);
            file.stored = true;
            file.description = prefs.getString("slot" + index + "description", "");
            file.dirty = prefs.getBoolean("slot" + index + "dirty", false);
            file.syncedEtag = prefs.getString("slot" + index + "etag", "");
            // A dirty file loaded from disk counts as already syncing, so a successful upload
            // result clears its dirty flag.
            file.syncing = true;
            files.add(file);
          }
        }
      } catch(Exception e) {
        Log.e("GoogleCloudDevice", e.getMessage());
      }
    }

    /**
     * Clears every key and rewrites only stored files into dense slots starting at 0. For example
     * files [a stored, b remote-only, c stored] become slot0=a, slot1=c, numSlots=2. apply()
     * queues the write to disk asynchronously.
     */
    private void saveMetadata() {
      SharedPreferences.Editor editor = prefs.edit();
      editor.clear();
      int index = 0;

      for (CloudFile file : files) {
        if (file.stored) {
          editor.putString("slot" + index + "fileName", file.name);
          editor.putString("slot" + index + "description", file.description);
          editor.putBoolean("slot" + index + "dirty", file.dirty);
          editor.putString("slot" + index + "etag", file.syncedEtag);
          ++index;
        }
      }
      editor.putInt("numSlots", index);
      editor.apply();
    }

    private ArrayList<CloudFile> files;
    private String name; // session name
    private int id;
    private java.io.File directory;
    private SharedPreferences prefs;

    /**
     * Serializes folder lookup and creation across background threads; folderId is only valid for
     * the Drive client recorded in folderClient.
     */
    private final ReentrantLock folderLock;
    private String folderId;
    private Drive folderClient;
  }

  /**
   * Result of background work, queued by a worker thread and applied by dispatch on the thread
   * that calls update.
   */
  private abstract static class DeviceEvent {
    abstract void dispatch(GoogleCloudDevice device);
  }

  /**
   * Per-name state combining the local copy (stored, description, dirty, syncedEtag), the last
   * known remote copy (hasRemoteInfo and the remote fields) and upload scheduling (uploadThread,
   * uploadCountdown, retryDelay).
   */
  private class CloudFile {
    private CloudFile(String n, Session session) {
      name = n;
      stored = false;
      description = "";
      file = new java.io.File(session.directory, name);
      syncedEtag = "";
      hasRemoteInfo = false;
      remoteId = "";
      remoteDescription = "";
      remoteEtag = "";
      dirty = false;
      syncing = false;
      uploadThread = null;
      // A new entry first becomes eligible for upload after 1.5 seconds of update time; retries
      // start at 15 seconds.
      uploadCountdown = 1.5f;
      retryDelay = 15f;
    }

    /**
     * Forgets only the local copy and deletes its file; the entry and its remote info stay, so
     * resolving toward remote leaves the file downloadable. The result of delete is not checked.
     */
    private void reset() {
      stored = false;
      dirty = false;
      syncedEtag = "";
      description = "";
      file.delete();
    }

    /**
     * Example: syncedEtag "A" and remoteEtag "B" give Hard when dirty and Soft when clean, while
     * equal etags or a missing local or remote side give None.
     */
    private ConflictType getConflictType() {
      if (stored && hasRemoteInfo) {
        if (!syncedEtag.equals(remoteEtag)) { // if the remote file does not have changes, it must have the same contents
          if (dirty) { // if the local file is dirty, it has diverged from the last version we synced with remote
            return ConflictType.Hard;
          } else {
            return ConflictType.Soft;
          }
        }
      }
      return ConflictType.None;
    }

    private String getEffectiveDescription() {
      if (stored) { // local data wins whenever there is a local file
        return description;
      }
      return remoteDescription; // Remote data is only returned if there is no local data.
    }

    /**
     * A file that is not dirty counts as Uploaded even if it was never stored; while dirty, a live
     * uploadThread distinguishes Uploading from NotUploaded.
     */
    private UploadState getUploadState() {
      if (dirty) {
        if (uploadThread == null) {
          return UploadState.NotUploaded;
        } else {
          return UploadState.Uploading;
        }
      }
      return UploadState.Uploaded;
    }

    private void clearRemoteInfo() {
      remoteDescription = "";
      remoteEtag = "";
      remoteId = "";
      hasRemoteInfo = false;
    }

    /**
     * Returns null unless there is a local copy, its file exists and every byte was read; an empty
     * file yields a zero-length array because the loop never runs.
     */
    private byte[] readLocalBytes() {
      if (!stored) {
        return null;
      }
      if (!file.exists()) {
        Log.e("GoogleCloudDevice", "readLocalFile(): savegame file doesn't exist.");
        return null;
      }
      int size = (int) file.length();
      byte[] data = new byte[size];
      try {
        FileInputStream is = new FileInputStream(file);

        int pos = 0;
        // read may return fewer bytes than asked, so the loop keeps filling from pos until size
        // bytes are in.
        while (pos < size) {
          int readBytes = is.read(data, pos, size - pos);
          // A return of -1 means end of file came early, for instance because the file shrank
          // after its length was taken.
          if (readBytes <= 0) {
            Log.e("GoogleCloudDevice", "readLocalFile(): failed with non-positive read size");
            is.close();
            return null;
          }
          pos += readBytes;
        }
        is.close();
      } catch (IOException e) {
        Log.e("GoogleCloudDevice", "readLocalFile(): failed, status " + e.getMessage());
        return null;
      }
      return data;
    }

    /**
     * Adopting the remote etag makes getConflictType return None, so update uploads the local data
     * again. The upload then sends If-Match with that etag, which lets it replace the current
     * remote version.
     */
    private void markDirty() {
      syncedEtag = remoteEtag; // we're dirty but essentially up to date with the remote copy
      dirty = true;
      syncing = false;
    }

    /**
     * Missing Drive fields become empty strings so that later equals comparisons never meet null.
     */
    private void updateFromRemote(File drivefile) {
      hasRemoteInfo = true;
      remoteId = drivefile.getId() != null ? drivefile.getId() : "";
      remoteDescription = drivefile.getDescription() != null ? drivefile.getDescription() : "";
      remoteEtag = drivefile.getEtag() != null ? drivefile.getEtag() : "";
    }

    /**
     * commitLocalWrite marks the file dirty; the download caller clears that flag afterwards
     * because the bytes match the remote copy.
     */
    private boolean writeDownloadedStream(String downloadedDescription, ByteArrayOutputStream stream) {
      // write what we got from the cloud into local storage.
      try (FileOutputStream fos = new FileOutputStream(file)) {
        stream.writeTo(fos);
        fos.close();
        commitLocalWrite(downloadedDescription);
        return true;
      } catch (Exception e) {
        Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file with stream.");
        return false;
      }
    }

    /**
     * Writes the first size bytes of data; a size larger than the array throws, is caught and
     * gives false. Null data produces an empty file.
     */
    private boolean writeLocalData(String newDescription, byte[] data, int size) {
      // write client provided data to local storage.
      try (FileOutputStream fos = new FileOutputStream(file)) {
        if (data == null) {
          // treated as empty data
          fos.write(new byte[0]);
        } else {
          fos.write(data, 0, size);
        }
        fos.close();
        commitLocalWrite(newDescription);
        return true;
      } catch (Exception e) {
        Log.v("GoogleCloudDevice", "writeLocalData(): can't write local cloud file.");
        return false;
      }
    }

    /**
     * Clearing syncing means an upload already in flight will not clear dirty when it finishes, so
     * data written during an upload is uploaded again.
     */
    private void commitLocalWrite(String newDescription) {
      // update meta data
      if (!stored) { // a fresh file takes over the remote etag as its synced etag
        stored = true;
        // A write to a file known only remotely starts from the remote version, so it is not a
        // conflict; without remote info both etags are empty and match as well.
        syncedEtag = remoteEtag;
      }
      dirty = true;
      stored = true;
      syncing = false;

      description = newDescription;
    }

    private String name;
    private boolean stored;
    private String description;
    private java.io.File file;
    private String syncedEtag;
    private boolean hasRemoteInfo;
    private String remoteId;
    private String remoteDescription;
    private String remoteEtag;
    private boolean dirty;
    /**
     * Set when an upload starts and cleared by any local write, so it records whether the local
     * data still equals what is being uploaded.
     */
    private boolean syncing;
    /**
     * Non-null from upload start until UploadEvent dispatch sets it back to null.
     */
    private Thread uploadThread;
    private float uploadCountdown;
    private float retryDelay;
  }

  enum ConflictType {
    None, Soft, Hard, NumLevels
  }

  /**
   * Replaces the remote info of a session with a fresh listing and reports every known file to
   * native code.
   */
  private static class MetaDataEvent extends DeviceEvent {
    private MetaDataEvent(Drive c, Session s, int id, Collection<File> f, SyncResult r) {
      client = c;
      session = s;
      requestId = id;
      result = r;
      files = f;
    }

    @Override
    void dispatch(GoogleCloudDevice device) {
      // The session was deleted after the request started, so no callback is made at all.
      if (!device.sessions.contains(session)) {
        Log.e("GoogleCloudDevice", "GetMetaDataFinishedEvent with deleted session");
        return;
      }
      // The listing came from a replaced client; the merge below still runs, which clears the
      // remote info without adding any.
      if (client != device.driveClient) {
        // make the callback with failed state and no data
        files = null;
        result = SyncResult.Failed;
      }

      // Drop the remote info of files that aren't uploading, and forget files that only existed remotely.
      for (Iterator<CloudFile> iterator = session.files.iterator(); iterator.hasNext(); ) {
        CloudFile file = iterator.next();
        // Files with an upload in flight keep their remote info, because UploadEvent compares it
        // against the id and etag the upload started with.
        if (file.uploadThread == null) {
          file.clearRemoteInfo();
          if (!file.stored) {
            iterator.remove();
          }
        }
      }

      if (files != null) {
        for (File file : files) {
          if (file.getTitle() != null) {
            // A name known only remotely gets a new unstored entry, which lets readFile download
            // it later.
            CloudFile cloudfile = session.findFile(file.getTitle(), true);
            if (cloudfile.uploadThread == null) {
              cloudfile.updateFromRemote(file);
            }
          }
        }
      }

      session.saveMetadata();

      // Parallel arrays indexed like session.files, so entry i of each array describes the same
      // file.
      String[] names = new String[session.files.size()];
      String[] descriptions = new String[session.files.size()];
      String[] conflictDescriptions = new String[session.files.size()];
      boolean[] hasSoftConflicts = new boolean[session.files.size()];
      for (int i = 0; i < names.length; ++i) {
        CloudFile file = session.files.get(i);
        names[i] = file.name;
        descriptions[i] = file.getEffectiveDescription();
        ConflictType conflict = file.getConflictType();
        if (conflict == ConflictType.None) {
          conflictDescriptions[i] = null;
          hasSoftConflicts[i] = false;
        } else {
          // For any conflict the remote description is reported, and the flag tells a soft
          // conflict from a hard one.
          conflictDescriptions[i] = file.remoteDescription;
          hasSoftConflicts[i] = conflict == ConflictType.Soft;
        }
      }

      device.nativeCallbackGetMetaData(names, descriptions, conflictDescriptions, hasSoftConflicts, result.ordinal(), requestId);
    }

    Drive client;
    Session session;
    int requestId;
    SyncResult result;
    Collection<File> files;
  }

  /**
   * Carries an already finished read result from readFile or a failed download through to the
   * native callback.
   */
  private static class ReadFileEvent extends DeviceEvent {
    private ReadFileEvent(Drive c, Session s, int id, String n, String d, byte[] b, String p, boolean soft, SyncResult r) {
      client = c;
      session = s;
      requestId = id;
      fileName = n;
      description = d;
      conflictDescription = p;
      hasConflict = soft;
      content = b;
      result = r;
    }

    @Override
    void dispatch(GoogleCloudDevice device) {
      if (!device.sessions.contains(session)) {
        Log.e("GoogleCloudDevice", "ReadFileFinishedEvent with deleted session");
        return;
      }

      // A read begun with a replaced client reports failure without data.
      if (client != device.driveClient) {
        // make the callback with failed state and no data
        device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
        return;
      }
      device.nativeCallbackOnReadFileFinished(fileName, description, conflictDescription, hasConflict, content, result.ordinal(), requestId);
    }

    Drive client;
    Session session;
    int requestId;
    String fileName;
    String description;
    String conflictDescription;
    boolean hasConflict;
    byte[] content;
    SyncResult result;
  }

  /**
   * Carries downloaded bytes and their Drive metadata; dispatch stores them as the local copy
   * before answering the read.
   */
  private static class DriveDataEvent extends DeviceEvent {
    private DriveDataEvent(Drive c, Session s, int id, String n, File f, ByteArrayOutputStream st) {
      client = c;
      session = s;
      requestId = id;
      fileName = n;
      remoteFile = f;
      contentStream = st;
    }

    @Override
    void dispatch(GoogleCloudDevice device) {
      if (!device.sessions.contains(session)) {
        Log.e("GoogleCloudDevice", "ReadFileFinishedWithDriveDataEvent with deleted session");
        return;
      }

      // The entry may have been removed by a metadata event after the download began, which is
      // reported as failure.
      CloudFile file = session.findFile(fileName, false);
      if (file == null || client != device.driveClient) {
        // make the callback with failed state and no data
        device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
        return;
      }

      // If a local copy appeared while downloading, the downloaded bytes are dropped and the local
      // copy is returned instead.
      if (!file.stored) { // no local copy yet
        // write what we got from the cloud into local storage.
        String description = remoteFile.getDescription() != null ? remoteFile.getDescription() : ""; // allow for empty description
        if (!file.writeDownloadedStream(description, contentStream)) {
          // A failed write leaves a partial file, so reset deletes it and leaves the entry
          // unstored.
          file.reset();
          Log.e("GoogleCloudDevice", "Failed to download cloud file. Can't write to local storage.");
        } else {
          // The local copy now equals the remote one, so it is not dirty, and the remote info
          // takes the downloaded file's id, description and etag.
          file.dirty = false;
          file.updateFromRemote(remoteFile);
        }
        session.saveMetadata();
      }

      // The callback content is read back from disk rather than from the stream, so it reflects
      // whatever the local file holds.
      byte[] content = file.readLocalBytes();
      if (content == null) {
        device.nativeCallbackOnReadFileFinished(fileName, null, null, false, null, SyncResult.Failed.ordinal(), requestId);
        return;
      }

      ConflictType conflict = file.getConflictType();

      String conflictDescription;
      if (conflict == ConflictType.None) {
        conflictDescription = null;
      } else {
        conflictDescription = file.remoteDescription;
      }

      device.nativeCallbackOnReadFileFinished(fileName, file.description, conflictDescription, conflict == ConflictType.Soft, content, SyncResult.None.ordinal(), requestId);
    }

    Drive client;
    Session session;
    int requestId;
    String fileName;
    File remoteFile;
    ByteArrayOutputStream contentStream;
  }

  /**
   * Applies an upload outcome, but changes sync state only if the remote info still matches what
   * the upload started from.
   */
  private static class UploadEvent extends DeviceEvent {
    private UploadEvent(Drive c, Session s, String n, String id, String e, File f, SyncResult r, boolean a) {
      client = c;
      session = s;
      fileName = n;
      fileId = id != null ? id : ""; // null represents remote absence; in the event it is always non-null.
      etag = e;
      uploadedFile = f;
      result = r;
      retryable = a;
    }

    @Override
    void dispatch(GoogleCloudDevice device) {
      if (!device.sessions.contains(session)) {
        Log.e("GoogleCloudDevice", "UploadFinishedEvent with deleted session");
        return;
      }
      CloudFile file = session.findFile(fileName, false);
      if (file == null) {
        Log.e("GoogleCloudDevice", "UploadFinishedEvent with removed filed");
        return;
      }

      // The result belongs to a replaced client; clearing the thread lets update start a new
      // upload.
      if (client != device.driveClient) {
        file.uploadThread = null; // the file stays dirty, so it is uploaded again on the new client.
        return;
      }

      boolean conflict = false;

      // Holds either for a create (empty id, still no remote info) or for an update whose remote
      // id and etag are unchanged since the upload began.
      if ((fileId.isEmpty() && !file.hasRemoteInfo) || (file.hasRemoteInfo && file.remoteId.equals(fileId) && file.remoteEtag.equals(etag))) { // Still the same as when we started the upload
        if (uploadedFile != null) {
          file.updateFromRemote(uploadedFile);

          if (file.stored && file.syncedEtag.equals(etag)) { // if our synced version != the version we uploaded, we've since edited the file locally and should try again.
            if (result == SyncResult.None) { // we've now synced with the remote version
              // The local data now matches the uploaded remote version, so syncedEtag takes its
              // etag and getConflictType returns None.
              file.syncedEtag = file.remoteEtag;

              if (file.syncing) {
                // remote state has been brought up to date with local state. Mark as non-dirty, but keep the remote etag.
                file.dirty = false;
              }
            } else if (result == SyncResult.Conflict || result == SyncResult.Failed) {
              // uploadedFile already holds the newer remote etag, so a file that is still dirty
              // now shows a Hard conflict.
              conflict = true;
            }
          }
        } else { // can't get updated info
          // No remote file could be confirmed, so the remote info is dropped; the next upload
          // takes the create path, which searches by name first.
          file.clearRemoteInfo();
          if (!file.stored) {
            session.files.remove(file);
          }
        }

        session.saveMetadata();
      }

      // clear upload
      file.uploadThread = null;
      if (retryable) {
        file.retryDelay = Math.min(file.retryDelay * 2f, 3600f);
      } else {
        file.retryDelay = 15f;
      }
      file.uploadCountdown = file.retryDelay;

      // Errors go to native code with the session id; a conflict is reported only if
      // getConflictType still finds one after the remote info was updated.
      if (conflict) {
        ConflictType conflictType = file.getConflictType();
        if (conflictType != ConflictType.None) {
          device.nativeHandleUploadError(fileName, file.description, file.remoteDescription, conflictType == ConflictType.Soft, SyncResult.Conflict.ordinal(), session.id);
        }
      } else if (result == SyncResult.Quota) {
        device.nativeHandleUploadError(fileName, null, null, false, SyncResult.Quota.ordinal(), session.id);
      }
    }

    Drive client;
    Session session;
    String fileName;
    String fileId;
    String etag;
    File uploadedFile;
    SyncResult result;
    boolean retryable;
  }

  /**
   * No Drive client exists until authorization succeeds, so until then every operation works
   * offline.
   */
  public GoogleCloudDevice(Activity a, GoogleSignInHelper auth) {
    activity = a;
    authGate = auth;

    meteredAllowed = false; // default false
  }

  /**
   * Meant to be called repeatedly with the elapsed seconds; always returns true.
   */
  public boolean update(float dtSeconds) {
    // Authorization is requested at most once per object; later requests only come from
    // onActivityResult.
    if (!authRequested && authGate.isSignedIn()) {
      authRequested = true;
      requestAuthorization();
    }

    // One event per call, so a burst of finished requests is spread over several update calls.
    DeviceEvent event = pollEvent();
    if (event != null) {
      event.dispatch(this);
    }

    if (isCloudAvailable() && isNetworkAllowed()) {
      for (Session session: sessions) {
        for (CloudFile file: session.files) {
          if (file.dirty) {
            // Start uploading dirty, stored files that aren't uploading yet and have no conflict.
            if (file.uploadThread == null && file.stored && file.getConflictType() == ConflictType.None) {
              file.uploadCountdown -= dtSeconds;
              // Uploads start only while no metadata or download request is running; upload
              // threads are not added to runningThreads, so several files can upload at once.
              if (file.uploadCountdown <= 0f && runningThreads.isEmpty()) {
                // Marks that the local data and the upload agree; a local write during the upload
                // clears this again.
                file.syncing = true;

                // Values are captured here so the worker thread never reads the mutable file
                // fields.
                final Drive client = driveClient;
                final String name = file.name;
                final String description = file.description;
                final String etag = file.syncedEtag;
                final String id = file.hasRemoteInfo ? file.remoteId : null; // null if we need to create, file.remoteId if we need to update.
                final byte[] content = file.readLocalBytes();
                if (content != null) {
                  file.uploadThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                      uploadFile(client, session, name, id, description, content, etag); // store references on upload start rather than end so we can guard against session being deleted.
                    }
                  });
                  file.uploadThread.start();
                } else {
                  // An unreadable local file backs off like a failed upload instead of starting a
                  // thread.
                  file.retryDelay = Math.min(file.retryDelay * 2f, 3600f);
                }
                file.uploadCountdown = file.retryDelay;
              }
            }
          }
        }
      }
    }

    return true;
  }

  public void allowMeteredConnection(boolean allow) {
    meteredAllowed = allow;
  }

  /**
   * Unless metered use is allowed, only an active network that reports NOT_METERED counts; no
   * service or no capabilities gives false.
   */
  private boolean isNetworkAllowed() {
    if (meteredAllowed) {
      return true;
    }

    // Unmetered only
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) {
      return false;
    } else {
      NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
      return nc != null && nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
  }

  /**
   * Ids count up from 0 and are never reused, so a deleted id can never match a later session.
   */
  public int createSession(String sessionName) {
    int id = nextSessionId++;
    sessions.add(new Session(sessionName, id));
    return id;
  }

  /**
   * Only removes the session from the list; its local files and preferences stay, running threads
   * finish, and their events are dropped at dispatch.
   */
  public boolean deleteSession(int sessionId) {
    for (int index = 0; index < sessions.size(); ++index) {
      if (sessions.get(index).id == sessionId) {
        sessions.removeElementAt(index);
        return true;
      }
    }
    return false;
  }

  /**
   * Reports only done or not done: 1 when no thread is registered for the id, which includes
   * unknown and finished ids, and 0 while one runs.
   */
  public float getProgress(int requestId) {
    // only reports done/not done
    synchronized (runningThreads) {
      Thread thread = runningThreads.get(requestId);
      if (thread == null) {
        return 1f;
      }
    }
    return 0f;
  }

  public void saveAllSessions() {
    for (Session session: sessions) {
      session.saveMetadata();
    }
  }

  /**
   * Writes synchronously and returns a SyncResult ordinal; the upload happens later from update.
   */
  public int writeFile(String name, String description, byte[] data, int size, int sessionId) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "Session not exist");
      return SyncResult.Failed.ordinal();
    }

    CloudFile file = session.findFile(name, true); // This will start off as a new file if it doesn't exist, allowing offline creation.

    // Only an entry that had neither a local copy nor remote info is removed after a failed write;
    // other entries keep their previous state.
    if (!file.writeLocalData(description, data, size)) {
      if (!file.stored && !file.hasRemoteInfo) {
        file.reset(); // revert state
        session.files.remove(file);
      }
      return SyncResult.Failed.ordinal();
    }

    // Only when no upload is running and the file is not backing off; for example a countdown of
    // 15 drops to 0.75 seconds.
    if (file.uploadThread == null && file.retryDelay == 15f) { // the file is dirty now; shorten its countdown to start uploading sooner
      file.uploadCountdown = Math.min(file.uploadCountdown, 0.75f);
    }

    session.saveMetadata();

    return SyncResult.None.ordinal();
  }

  /**
   * Synchronous and local only: the data goes into bytes[0] and the SyncResult ordinal into
   * status[0], and the return value is the description.
   */
  public String readLocalFile(String name, int sessionId, byte[][] bytes, int[] status) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "readLocalFile(), session not exist");
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    CloudFile file = session.findFile(name, false);
    if (file == null) {
      Log.e("GoogleCloudDevice", "readLocalFile() file not found. Filename: " + name);
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    byte[] data = file.readLocalBytes();
    if (data == null) {
      Log.e("GoogleCloudDevice", "readLocalFile(): can't read local data. Filename: " + name);
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    // return client data
    bytes[0] = data;
    status[0] = SyncResult.None.ordinal();
    // readLocalBytes succeeded, so the file is stored and its local description is returned.
    return file.getEffectiveDescription();
  }

  /**
   * Asynchronous: the result reaches nativeCallbackOnReadFileFinished from a later update call.
   */
  public void readFile(String name, int sessionId, int requestId) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "readFile() Session doesn't exist");
      return;
    }

    CloudFile file = session.findFile(name, false);
    if (file == null) {
      Log.e("GoogleCloudDevice", "readFile() file not found. Filename: " + name);
      enqueueEvent(new ReadFileEvent(driveClient, session, requestId, name, null, null, null, false, SyncResult.Failed));
      return;
    }

    // Download the file if there is no local copy; otherwise read the local copy.
    if (!file.stored && isCloudAvailable() && isNetworkAllowed()) {
      final Drive client = driveClient;
      final String fileId = file.remoteId;
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          downloadFile(client, session, requestId, name, fileId);
          // The thread removes itself only after its event is queued, so getProgress reads 1 only
          // once the result is waiting.
          synchronized (runningThreads) {
            runningThreads.remove(requestId);
          }
        }
      });
      // The thread is registered before it starts, so its own removal can never run before this
      // put.
      synchronized (runningThreads) {
        runningThreads.put(requestId, thread);
      }
      thread.start();
    } else {
      byte[] data = file.readLocalBytes();
      if (data == null) {
        enqueueEvent(new ReadFileEvent(driveClient, session, requestId, name, null, null, null, false, SyncResult.Failed));
        return;
      }
      ConflictType conflict = file.getConflictType();

      String conflictDescription;
      if (conflict == ConflictType.None) {
        conflictDescription = null;
      } else {
        conflictDescription = file.remoteDescription;
      }

      enqueueEvent(new ReadFileEvent(driveClient, session, requestId, name, file.description, data, conflictDescription, conflict == ConflictType.Soft, SyncResult.None));
    }
  }

  /**
   * Resolves a conflict by keeping the local data and returns a SyncResult ordinal; a file without
   * a conflict gives Failed.
   */
  public int resolveFileWithLocal(String name, int sessionId) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "Session not exist");
      return SyncResult.Failed.ordinal();
    }

    CloudFile file = session.findFile(name, false);
    if (file == null) {
      Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not found. Filename: " + name);
      return SyncResult.Failed.ordinal();
    }
    if (file.getConflictType() == ConflictType.None) {
      Log.e("GoogleCloudDevice", "resolveFileWithLocal() file not in conflict state. Filename: " + name);
      return SyncResult.Failed.ordinal();
    }

    // Marking the file dirty makes the local data get uploaded over the remote data.
    file.markDirty();
    session.saveMetadata();
    return SyncResult.None.ordinal();
  }

  /**
   * Resolves a conflict by discarding the local copy; the remote info stays, so a following
   * readFile downloads it. The remote description is returned.
   */
  public String resolveFileWithRemote(String name, int sessionId, int[] status) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "Session not exist");
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    CloudFile file = session.findFile(name, false);
    if (file == null) {
      Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not found. Filename: " + name);
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    if (file.getConflictType() == ConflictType.None) {
      Log.e("GoogleCloudDevice", "resolveFileWithRemote() file not in conflict state. Filename: " + name);
      status[0] = SyncResult.Failed.ordinal();
      return "";
    }

    String description = file.remoteDescription;
    file.reset(); // give way to the remote file
    session.saveMetadata();
    status[0] = SyncResult.None.ordinal();
    return description;
  }

  public boolean isCloudAvailable() {
    return driveClient != null;
  }

  /**
   * Returns true when the request code belongs to this class; after consent, asking again yields a
   * token directly.
   */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_AUTHORIZATION) {
      if (resultCode == Activity.RESULT_OK) {
        // user gave permission, Finish the sign in process.
        requestAuthorization();
      } else {
        Log.i("GoogleCloudDevice", "Google account authorization canceled.");
      }
      return true;
    }
    return false;
  }

  public int getUploadState(String name, int sessionId) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "getUploadState() Session not exist");
      return UploadState.NotUploaded.ordinal();
    }

    CloudFile file = session.findFile(name, false);
    if (file == null) {
      Log.e("GoogleCloudDevice", "getUploadState() file not found. Filename: " + name);
      return UploadState.NotUploaded.ordinal();
    }

    return file.getUploadState().ordinal();
  }

  /**
   * Offline, the event has no files and result None, so dispatch drops the remote info and reports
   * only local files.
   */
  boolean getMetaData(int sessionId, int requestId) {
    Session session = findSession(sessionId);
    if (session == null) {
      Log.e("GoogleCloudDevice", "getMetaData() Session doesn't exist");
      return false;
    }

    if (!isCloudAvailable() || !isNetworkAllowed()) {
      enqueueEvent(new MetaDataEvent(driveClient, session, requestId, null, SyncResult.None)); // Send directly and offline
    } else {
      final Drive client = driveClient;
      Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
          readRemoteMetadata(client, session, requestId);
          synchronized (runningThreads) {
            runningThreads.remove(requestId);
          }
        }
      });
      synchronized (runningThreads) {
        runningThreads.put(requestId, thread);
      }
      thread.start();
    }
    return true;
  }

  /**
   * Only sets the interrupt flag; readRemoteMetadata checks it and reports Failed, while downloads
   * run on.
   */
  public void cancelOperation(int requestId) {
    synchronized (runningThreads) {
      Thread thread = runningThreads.get(requestId);
      if (thread != null) {
        thread.interrupt();
      }
    }
  }

  /**
   * On success either starts the consent screen, whose answer arrives in onActivityResult, or
   * receives a token right away and builds the client.
   */
  private void requestAuthorization() {
    // Request an OAuth 2.0 token for the Drive app data scope.
    AuthorizationRequest authRequest = AuthorizationRequest.builder().setRequestedScopes(
        Collections.singletonList(new Scope("https://www.googleapis.com/auth/drive.appdata")))
        .build();

    Identity.getAuthorizationClient(activity).authorize(authRequest)
        .addOnSuccessListener(authResult -> {
          if (authResult.hasResolution()) {
            try {
              // generate pending intent for authorization.
              PendingIntent pendingIntent = authResult.getPendingIntent();
              if (pendingIntent == null)
              {
                Log.e("GoogleCloudDevice", "Failed to authorize. pendingIntent is null.");
                return;
              }
              activity.startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_AUTHORIZATION, null, 0, 0, 0);
                } catch(IntentSender.SendIntentException ex) {
                  Log.e("GoogleCloudDevice", "Failed to authorize", ex);
                }
              } else {
                // this is the device object here, so concurrent token deliveries build the client
                // one at a time.
                synchronized (this) {
                  startDriveService(authResult.getAccessToken());
                }
              }
            })
        .addOnFailureListener(e -> Log.e("GoogleCloudDevice", "Failed to authorize", e));
  }

  /**
   * Every request sends the token as a bearer header. Replacing driveClient makes pending results
   * from the old client fail; running request threads are interrupted and the backoff is reset,
   * for example a countdown of 900 falls to 15.
   */
  private void startDriveService(String accessToken) {
    try {
      HttpRequestInitializer initializer = request -> request.getHeaders().setAuthorization("Bearer " + accessToken);
      driveClient = new Drive.Builder(new NetHttpTransport(), new GsonFactory(), initializer)
          .setApplicationName("Farming Simulator 20")
          .build();
      synchronized (runningThreads) {
        for (Thread thread: runningThreads.values()) {
          thread.interrupt();
        }
      }
      // restart upload timers.
      for (Session session: sessions) {
        for (CloudFile file: session.files) {
          file.retryDelay = 15f;
          file.uploadCountdown = Math.min(file.uploadCountdown, file.retryDelay);
        }
      }
    } catch (Exception ex) {
      Log.e("GoogleCloudDevice", "Start cloud service failed. " + ex.getMessage());
    }
  }

  /**
   * FIFO queue filled by worker threads and drained by pollEvent under the same lock.
   */
  private void enqueueEvent(DeviceEvent event) {
    synchronized(pendingEvents) {
      pendingEvents.add(event);
    }
  }

  /**
   * Returns null when nothing is queued.
   */
  private DeviceEvent pollEvent() {
    DeviceEvent result = null;

    synchronized(pendingEvents) {
      if (!pendingEvents.isEmpty()) {
        result = pendingEvents.firstElement();
        pendingEvents.remove(0);
      }
    }

    return result;
  }

  private Session findSession(int sessionId) {
    for (int index = 0; index < sessions.size(); ++index) {
      if (sessions.get(index).id == sessionId) {
        return sessions.get(index);
      }
    }
    return null;
  }

  // Returns the id of the Drive folder named after the session inside the app data folder, creating the folder if it doesn't exist.
  private String getDriveFolderId(Drive client, Session session) {
    // The lock keeps multiple background threads from creating multiple folders with the same name.

    String result = null;
    boolean locked;
    try {
      // Waits up to 60 seconds for another thread's lookup; a timeout returns null and the caller
      // treats the folder as missing.
      locked = session.folderLock.tryLock(60000L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      // Restores the interrupt flag so callers such as readRemoteMetadata can still see the
      // cancel.
      Thread.currentThread().interrupt();
      return null;
    }
    if (locked) {
      try {
        if (session.folderId == null || session.folderClient != client) { // driveClient could have changed during api authorization.
          session.folderId = null;
          try {
            FileList folderResult = client.files().list().setSpaces("appDataFolder")
                .setFields("nextPageToken, items(id, title)")
                .setQ("mimeType='application/vnd.google-apps.folder' and " +
                    "title = '" + session.name + "'")
                .execute();

            List<File> list = folderResult.getItems();

            if (list != null && list.size() > 0) {
              // With several folders of the same name the first listed one is used.
              session.folderId = list.get(0).getId();
            } else {
              File folder = new File()
                  .setParents(Collections.singletonList(new ParentReference().setId("appDataFolder")))
                  .setMimeType("application/vnd.google-apps.folder")
                  .setTitle(session.name);
              session.folderId = client.files().insert(folder).execute().getId();
            }
            session.folderClient = client;
          } catch (IOException e) {
            // folderId stays null, so null is returned and the next call tries again.
            Log.e("GoogleCloudDevice", "getDriveFolderIdThreadSafeBlocking(): Error while loading drive folder id: " + e.getMessage());
          }
        }
        result = session.folderId;
      } finally {
        session.folderLock.unlock();
      }
    }
    return result;
  }

  /**
   * Returns false only if Drive reports both totals and the free space is smaller than required,
   * for example total 100, used 95 and 10 required. Unknown totals or a failed query count as
   * having quota.
   */
  private boolean hasQuota(Drive client, int requiredBytes) {
    try {
      About about = client.about().get().setFields("limit, usage").execute();
      Long totalBytes = about.getQuotaBytesTotal();
      Long usedBytes = about.getQuotaBytesUsed();
      if (totalBytes != null && usedBytes != null) {
        if (totalBytes - usedBytes < requiredBytes) {
          return false;
        }
      }
    } catch (IOException e) {
      Log.e("GoogleCloudDevice", "uploadFile(): Cant't check for user quota: " + e.getMessage());
    }
    return true;
  }

  /**
   * Lists the files in the session folder and sends the result as a MetaDataEvent; Failed when the
   * folder or the listing could not be obtained.
   */
  private void readRemoteMetadata(Drive client, Session session, int requestId) {
    SyncResult result = SyncResult.Failed;

    // Drive can hold duplicate names. Keep one entry per name and delete the other remote duplicates.
    Collection<File> files = null;
    try {
      String folderId = getDriveFolderId(client, session);
      if (folderId != null) {
        FileList fileList = client.files().list().setSpaces("appDataFolder")
            .setFields("nextPageToken, items(id, title, description, etag)")
            .setQ("'" + folderId + "' in parents")
            .execute();

        // Keyed by title, so the reported values come out sorted by name.
        Map<String, File> collection = new TreeMap<String, File>();
        List<File> list = fileList.getItems();
        if (list != null) {
          for (File entry : list) {
            String name = entry.getTitle();
            if (name == null || entry.getId() == null) {
              // skip entries without title or id
              continue;
            }
            File oldEntry = collection.putIfAbsent(name, entry);
            // Example: with old id "b" and new id "a", both described, "b".compareTo("a") >= 0
            // keeps "a" and deletes "b"; an undescribed entry always loses to a described one.
            if (oldEntry != null) { // duplicate
              boolean usePrimary;

              // Does one entry have a description and the other not?
              String compareEntryDescription = entry.getDescription() != null ? entry.getDescription() : "";
              String compareOldDescription = oldEntry.getDescription() != null ? oldEntry.getDescription() : "";
              if (compareOldDescription.isEmpty() != compareEntryDescription.isEmpty()) {
                // if the current entry is empty and the old isn't, mark current entry for deletion.
                usePrimary = !compareEntryDescription.isEmpty();
              } else {
                // otherwise keep the entry with the smaller id
                usePrimary = oldEntry.getId().compareTo(entry.getId()) >= 0;
              }

              if (usePrimary) { // put new, delete old.
                collection.put(name, entry);
                // A failed delete throws, so the whole listing ends as Failed.
                client.files().delete(oldEntry.getId()).execute();
              } else {
                client.files().delete(entry.getId()).execute();
              }
            }
          }
        }
        files = collection.values();
        result = SyncResult.None;
      }
    } catch (IOException e) {
      Log.e("GoogleCloudDevice", "readRemoteMetadata(): failed retrieving metadata: " + e.getMessage());
      result = SyncResult.Failed;
    }

    // A cancel or client change interrupts the thread, so the listing is thrown away and Failed is
    // reported.
    if (Thread.currentThread().isInterrupted()) {
      result = SyncResult.Failed;
      files = null;
    }

    enqueueEvent(new MetaDataEvent(client, session, requestId, files, result));
  }

  /**
   * Fetches metadata for the size and head revision first, then downloads that exact revision into
   * a buffer of that size.
   */
  private void downloadFile(Drive client, Session session, int requestId, String fileName, String fileId) {
    File file = null;
    ByteArrayOutputStream stream = null;
    try {
      file = client.files().get(fileId).setFields("id, title, description, etag, fileSize, headRevisionId").execute();

      String revisionId = file.getHeadRevisionId();
      if (file.getFileSize() == null || revisionId == null) {
        Log.e("GoogleCloudDevice", "Failed to download cloud file. No file size or provision provided.");
        enqueueEvent(new ReadFileEvent(client, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
        return;
      }

      // To minimize system memory fragmentation and duplicates, we're preallocating the exact amount
      // of bytes that we need.
      int requiredMemory = file.getFileSize().intValue();
      stream = new ByteArrayOutputStream(requiredMemory);
      client.files().get(fileId).setRevisionId(revisionId).executeMediaAndDownloadTo(stream);

      // A short or long download is treated as failure rather than stored.
      if (stream.size() != requiredMemory) {
        Log.e("GoogleCloudDevice", "Failed to download cloud file. Downloaded size does't match file size.");
        enqueueEvent(new ReadFileEvent(client, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
        return;
      }
    } catch (IOException e) {
      Log.e("GoogleCloudDevice", "Failed to download cloud file. " + e.getMessage());
      file = null;
      stream = null;
    }

    if (file == null || stream == null) {
      enqueueEvent(new ReadFileEvent(client, session, requestId, fileName, null, null, null, false, SyncResult.Failed));
    } else {
      enqueueEvent(new DriveDataEvent(client, session, requestId, fileName, file, stream));
    }
  }

  /**
   * Creates or updates the remote file on a worker thread and reports the outcome as an
   * UploadEvent; rescheduleUpload makes dispatch back off.
   */
  private void uploadFile(Drive client, Session session, String fileName, String fileId, String description, byte[] data, String eTag) {
    SyncResult result = SyncResult.Failed;
    boolean rescheduleUpload = false; // true backs off the retry delay after the upload
    File uploadedFile = null;

    ByteArrayContent contentStream = new ByteArrayContent("application/octet-stream", data);

    // A null id means no remote copy was known when the upload started.
    if (fileId == null) { // create new
      String folderId = getDriveFolderId(client, session);

      if (folderId != null) {
        try
        {
          // Look for existing remote files with this name. Drive can hold duplicate entries.
          FileList fileList = client.files().list().setSpaces("appDataFolder")
              .setFields("nextPageToken, items(id, title, description, etag)")
              .setQ("title='" + fileName + "' and '" + folderId + "' in parents")
              .execute();

          // Pick one entry: prefer entries with a description, otherwise the smallest id.
          File newestEntry = null;
          List<File> list = fileList.getItems();
          if (list != null) {
            for (File entry : list) {
              if (entry.getTitle() == null || entry.getId() == null) {
                // skip entries without title or id
                continue;
              }

              boolean usePrimary = false;
              if (newestEntry != null) {
                // Does one entry have a description and the other not?
                String compareEntryDescription = entry.getDescription() != null ? entry.getDescription() : "";
                String compareOldDescription = newestEntry.getDescription() != null ? newestEntry.getDescription() : "";
                if (compareOldDescription.isEmpty() != compareEntryDescription.isEmpty()) {
                  // if the current entry is empty and the old isn't, skip the current entry.
                  usePrimary = compareEntryDescription.isEmpty();
                } else {
                  // compare ids instead
                  usePrimary = newestEntry.getId().compareTo(entry.getId()) < 0;
                }
              }

              if (!usePrimary) {
                newestEntry = entry;
              }
            }
          }

          // If a remote file exists already, don't create a new instance.
          if (newestEntry != null) {
            // Failed with the found entry attached: dispatch then adopts its etag, and a dirty
            // local file ends in a Hard conflict instead of a second remote copy.
            result = SyncResult.Failed;
          } else {
            File fileMetadata = new File()
                .setParents(Collections.singletonList(new ParentReference().setId(folderId)))
                .setMimeType("application/octet-stream")
                .setTitle(fileName)
                .setDescription(description);

            newestEntry = client.files().insert(fileMetadata, contentStream)
                .setFields("id, title, description, etag")
                .execute();
            result = SyncResult.None;
          }
          uploadedFile = newestEntry;
        } catch (IOException e) {
          Log.e("GoogleCloudDevice", "uploadFile(): initial upload failed: " + e.getMessage());
          rescheduleUpload = true;
        }
      }
    } else { // update existing
      uploadedFile = null;
      try {
        File fileMetadata = new File()
            .setTitle(fileName)
            .setDescription(description);
        Drive.Files.Update request = client.files().update(fileId, fileMetadata, contentStream)
            .setFields("id, title, description, etag");

        // Only update if the remote file still has the etag we synced with.
        request.getRequestHeaders().setIfMatch(eTag);
        uploadedFile = request.execute();

        result = SyncResult.None;

      } catch (GoogleJsonResponseException e) {
        if (e.getStatusCode() == 412) { // The remote file doesn't have the etag we are expecting; it has been changed remotely.
          Log.v("GoogleCloudDevice", "uploadFile(): Remote file has been changed during the upload. " + e.getMessage());

          try
          {
            uploadedFile = client.files().get(fileId).setFields("id, title, description, etag").execute();
            // Conflict is reported with the current remote metadata so dispatch can store the
            // newer etag.
            result = SyncResult.Conflict;
          } catch (IOException e2) {
            Log.e("GoogleCloudDevice", "uploadFile(): Error while retrieving latest file information after conflict: " + e.getMessage());
          }

        } else if (e.getStatusCode() == 404) { // The remote file we're trying to update doesn't exist.
          Log.e("GoogleCloudDevice", "uploadFile(): Error while uploading the file. File not found: " + e.getMessage());
          // Not retried with backoff; dispatch drops the remote info, so the next attempt creates
          // the file again.
          result = SyncResult.Failed;
        } else { // any other error
          // Any other HTTP error is reported as Quota when free space is too small for the data,
          // otherwise as Failed.
          result = hasQuota(client, data.length) ? SyncResult.Failed : SyncResult.Quota;
          rescheduleUpload = true;
        }
      } catch (IOException e) {
        // Transport errors are retried with backoff.
        rescheduleUpload = true;
      }
    }

    // handle process finished in main thread
    enqueueEvent(new UploadEvent(client, session, fileName, fileId, eTag, uploadedFile, result, rescheduleUpload));
  }

  /**
   * Implemented natively and called only from event dispatch, so always on the thread running
   * update.
   */
  native void nativeCallbackOnReadFileFinished(String fileName, String description, String conflictDescription, boolean hasConflict, byte[] bytes, int status, int requestId);

  native void nativeHandleUploadError(String fileName, String description, String conflictDescription, boolean hasConflict, int errorCode, int sessionId);

  native void nativeCallbackGetMetaData(String[] fileNames, String[] descriptions, String[] conflictDescriptions, boolean[] hasConflicts, int status, int requestId);

  private static final int REQUEST_AUTHORIZATION = 9002;

  /**
   * Null until authorization succeeds; written from the authorization listener and compared by
   * every event against the client it carries.
   */
  private Drive driveClient;
  private final GoogleSignInHelper authGate;
  private final Activity activity;
  private int nextSessionId = 0;
  private Vector<Session> sessions = new Vector<>();
  private final Vector<DeviceEvent> pendingEvents = new Vector<>();

  private boolean authRequested = false;

  private boolean meteredAllowed;

  /**
   * Maps request ids to metadata and download threads; access is guarded by synchronizing on the
   * map itself.
   */
  private final Map<Integer, Thread> runningThreads = new HashMap<>();
}
