/*
 * The server side of the Drive replacement: one in-memory store, the player's Drive, shared by
 * every client in the process and safe for the threads that call it. Every file lies in the
 * app-data space. Ids are unique and ordered; every write gives a new etag and head revision. The
 * quota limit is the system property drive.quota.bytes (default 15 GiB).
 */
package c3;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DriveStore {
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(\\w+)\\s*=\\s*'([^']*)'|'([^']*)'\\s+in\\s+parents)\\s*(?:and\\s|$)");

    private static final TreeMap<String, b_2> files = new TreeMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();
    private static long lastId = 0;
    private static long lastRevision = 0;

    private DriveStore() {
    }

    /** The files that match a query of equality terms and parent terms joined by and. */
    public static synchronized c_2 list(String query) throws GoogleJsonResponseException {
        Predicate<b_2> match = file -> true;
        Matcher term = TERM.matcher(query);
        for (int pos = 0; pos < query.length(); pos = term.end()) {
            term.region(pos, query.length());
            if (!term.lookingAt()) {
                throw new GoogleJsonResponseException(400, "Invalid query: " + query);
            }
            match = match.and(termFilter(term.group(1), term.group(2), term.group(3)));
        }
        List<b_2> found = new ArrayList<>();
        for (b_2 file : files.values()) {
            if (match.test(file)) {
                found.add(file.copy());
            }
        }
        return new c_2(found);
    }

    private static Predicate<b_2> termFilter(String field, String value, String parentId)
            throws GoogleJsonResponseException {
        if (parentId != null) {
            return file -> file.parents != null && file.parents.stream().anyMatch(p -> parentId.equals(p.id));
        } else if (field.equals("title")) {
            return file -> value.equals(file.title);
        } else if (field.equals("mimeType")) {
            return file -> value.equals(file.mimeType);
        }
        throw new GoogleJsonResponseException(400, "Invalid field in query: " + field);
    }

    /** Creates a file; content may be null for a file without content, such as a folder. */
    public static synchronized b_2 insert(b_2 metadata, byte[] content) throws GoogleJsonResponseException {
        checkQuota(content, 0);
        b_2 file = metadata.copy();
        file.id = String.format("%016d", ++lastId);
        write(file, content);
        files.put(file.id, file);
        return file.copy();
    }

    /** Updates a file's metadata and content, if ifMatch is null or the file's current etag. */
    public static synchronized b_2 update(String id, b_2 metadata, byte[] content, String ifMatch)
            throws GoogleJsonResponseException {
        b_2 file = find(id);
        if (ifMatch != null && !ifMatch.equals(file.etag)) {
            throw new GoogleJsonResponseException(412, "Precondition Failed");
        }
        byte[] old = contents.get(id);
        checkQuota(content, old != null ? old.length : 0);
        file.title = metadata.title != null ? metadata.title : file.title;
        file.description = metadata.description != null ? metadata.description : file.description;
        file.mimeType = metadata.mimeType != null ? metadata.mimeType : file.mimeType;
        file.parents = metadata.parents != null ? metadata.parents : file.parents;
        write(file, content != null ? content : old);
        return file.copy();
    }

    public static synchronized b_2 get(String id) throws GoogleJsonResponseException {
        return find(id).copy();
    }

    /** The content of a file's head revision; revision may be null for the head. */
    public static synchronized byte[] download(String id, String revision) throws GoogleJsonResponseException {
        b_2 file = find(id);
        byte[] content = contents.get(id);
        if (content == null || (revision != null && !revision.equals(file.headRevisionId))) {
            throw new GoogleJsonResponseException(404, "Revision not found: " + revision);
        }
        return content.clone();
    }

    public static synchronized void delete(String id) throws GoogleJsonResponseException {
        find(id);
        files.remove(id);
        contents.remove(id);
    }

    /** The quota limit and the bytes in use. */
    public static synchronized a_2 about() {
        return new a_2(quotaLimit(), usage());
    }

    private static b_2 find(String id) throws GoogleJsonResponseException {
        b_2 file = files.get(id);
        if (file == null) {
            throw new GoogleJsonResponseException(404, "File not found: " + id);
        }
        return file;
    }

    /** Refuses with 403 when replacing freedBytes by content would pass the quota limit. */
    private static void checkQuota(byte[] content, long freedBytes) throws GoogleJsonResponseException {
        long length = content != null ? content.length : 0;
        if (usage() - freedBytes + length > quotaLimit()) {
            throw new GoogleJsonResponseException(403, "The user's Drive storage quota has been exceeded.");
        }
    }

    /** Stores content as the file's new head revision; a file whose content is null keeps none. */
    private static void write(b_2 file, byte[] content) {
        ++lastRevision;
        file.etag = "\"etag-" + lastRevision + "\"";
        file.headRevisionId = "rev-" + lastRevision;
        file.fileSize = content != null ? (long) content.length : null;
        if (content != null) {
            contents.put(file.id, content.clone());
        }
    }

    private static long usage() {
        long used = 0;
        for (byte[] content : contents.values()) {
            used += content.length;
        }
        return used;
    }

    private static long quotaLimit() {
        return Long.getLong("drive.quota.bytes", 15L << 30);
    }
}
