/*
 * The Drive server, a stand-in: one in-memory store, the player's Drive, shared by every client in
 * the process and safe for the threads that call it. The real Drive v2 client reaches it through
 * Connection, which the tests' transport shadow opens for every request. It answers the requests
 * that client sends: list, get, download (alt=media), delete, about, insert without content and
 * resumable uploads. Every file lies in the app-data space. Ids are unique and ordered; every write
 * gives a new etag and head revision. The quota limit is the system property drive.quota.bytes
 * (default 15 GiB).
 */
package drive;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class DriveStore {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    private static final Pattern TERM = Pattern.compile(
            "\\s*(?:(\\w+)\\s*=\\s*'([^']*)'|'([^']*)'\\s+in\\s+parents)\\s*(?:and\\s|$)");
    private static final Pattern PATH = Pattern.compile("/(upload/)?drive/v2/(files|about)(?:/([^/]+))?");

    private static final TreeMap<String, File> files = new TreeMap<>();
    private static final Map<String, byte[]> contents = new HashMap<>();
    /** Resumable uploads that wait for their content, by upload id. */
    private static final Map<String, Upload> uploads = new HashMap<>();
    private static long lastId = 0;
    private static long lastRevision = 0;
    private static long lastUpload = 0;

    /** A started upload: the file to update (null to create one), its metadata and If-Match. */
    private record Upload(String fileId, File metadata, String ifMatch) {}

    private record Reply(int status, Map<String, List<String>> headers, byte[] body) {}

    /** A refused request, with its HTTP status. */
    public static final class Refusal extends IOException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private DriveStore() {
    }

    /** The files that match a query of equality terms and parent terms joined by and. */
    public static synchronized FileList list(String query) throws Refusal {
        Predicate<File> match = file -> true;
        Matcher term = TERM.matcher(query);
        for (int pos = 0; pos < query.length(); pos = term.end()) {
            term.region(pos, query.length());
            if (!term.lookingAt()) {
                throw new Refusal(400, "Invalid query: " + query);
            }
            match = match.and(termFilter(term.group(1), term.group(2), term.group(3)));
        }
        List<File> found = new ArrayList<>();
        for (File file : files.values()) {
            if (match.test(file)) {
                found.add(file.clone());
            }
        }
        return new FileList().setItems(found);
    }

    private static Predicate<File> termFilter(String field, String value, String parentId) throws Refusal {
        if (parentId != null) {
            return file -> file.getParents() != null
                    && file.getParents().stream().anyMatch(p -> parentId.equals(p.getId()));
        } else if (field.equals("title")) {
            return file -> value.equals(file.getTitle());
        } else if (field.equals("mimeType")) {
            return file -> value.equals(file.getMimeType());
        }
        throw new Refusal(400, "Invalid field in query: " + field);
    }

    /** Creates a file; content may be null for a file without content, such as a folder. */
    public static synchronized File insert(File metadata, byte[] content) throws IOException {
        checkQuota(content, 0);
        File file = JSON.fromString(JSON.toString(metadata), File.class);
        file.setId(String.format("%016d", ++lastId));
        write(file, content);
        files.put(file.getId(), file);
        return file.clone();
    }

    /** Updates a file's metadata and content, if ifMatch is null or the file's current etag. */
    public static synchronized File update(String id, File metadata, byte[] content, String ifMatch) throws Refusal {
        File file = find(id);
        if (ifMatch != null && !ifMatch.equals(file.getEtag())) {
            throw new Refusal(412, "Precondition Failed");
        }
        byte[] old = contents.get(id);
        checkQuota(content, old != null ? old.length : 0);
        for (String field : List.of("title", "description", "mimeType", "parents")) {
            if (metadata.get(field) != null) {
                file.set(field, metadata.get(field));
            }
        }
        write(file, content != null ? content : old);
        return file.clone();
    }

    public static synchronized File get(String id) throws Refusal {
        return find(id).clone();
    }

    /** The content of a file's head revision; revision may be null for the head. */
    public static synchronized byte[] download(String id, String revision) throws Refusal {
        File file = find(id);
        byte[] content = contents.get(id);
        if (content == null || (revision != null && !revision.equals(file.getHeadRevisionId()))) {
            throw new Refusal(404, "Revision not found: " + revision);
        }
        return content.clone();
    }

    public static synchronized void delete(String id) throws Refusal {
        find(id);
        files.remove(id);
        contents.remove(id);
    }

    /** The quota limit and the bytes in use. */
    public static synchronized About about() {
        return new About().setQuotaBytesTotal(quotaLimit()).setQuotaBytesUsed(usage());
    }

    /**
     * Answers one HTTP request: with a bearer token, a Drive v2 path under the request's host, and
     * for a started upload, the upload_id of the Location that its start answered.
     */
    private static synchronized Reply answer(String method, URL url, String authorization, String ifMatch,
                                             byte[] body) throws IOException {
        try {
            if (authorization == null || !authorization.matches("Bearer \\S+")) {
                throw new Refusal(401, "Login Required");
            }
            GenericUrl request = new GenericUrl(url);
            Matcher path = PATH.matcher(url.getPath());
            if (!path.matches()) {
                throw new Refusal(404, "Not Found: " + url.getPath());
            }
            String id = path.group(3);
            Object uploadId = request.getFirst("upload_id");
            if (uploadId != null) {
                Upload upload = uploads.remove(uploadId.toString());
                if (upload == null) {
                    throw new Refusal(404, "Upload not found: " + uploadId);
                }
                return json(upload.fileId() == null ? insert(upload.metadata(), body)
                        : update(upload.fileId(), upload.metadata(), body, upload.ifMatch()));
            } else if (path.group(1) != null) {
                String started = Long.toString(++lastUpload);
                uploads.put(started, new Upload(id, metadata(body), ifMatch));
                request.set("upload_id", started);
                return new Reply(200, Map.of("Location", List.of(request.build())), new byte[0]);
            } else if (path.group(2).equals("about")) {
                return json(about());
            } else if (method.equals("DELETE")) {
                delete(id);
                return new Reply(204, Map.of(), new byte[0]);
            } else if (method.equals("POST")) {
                return json(insert(metadata(body), null));
            } else if (id == null) {
                return json(list(String.valueOf(request.getFirst("q"))));
            } else if ("media".equals(request.getFirst("alt"))) {
                Object revision = request.getFirst("revisionId");
                return new Reply(200, Map.of("Content-Type", List.of("application/octet-stream")),
                        download(id, revision != null ? revision.toString() : null));
            }
            return json(get(id));
        } catch (Refusal refusal) {
            String error = "{\"error\":{\"code\":" + refusal.status + ",\"message\":"
                    + JSON.toString(refusal.getMessage()) + "}}";
            return new Reply(refusal.status, Map.of("Content-Type", List.of("application/json; charset=UTF-8")),
                    error.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file metadata that a request sends as JSON. */
    private static File metadata(byte[] body) throws IOException {
        return JSON.fromInputStream(new ByteArrayInputStream(body), StandardCharsets.UTF_8, File.class);
    }

    private static Reply json(Object resource) throws IOException {
        return new Reply(200, Map.of("Content-Type", List.of("application/json; charset=UTF-8")),
                JSON.toByteArray(resource));
    }

    private static File find(String id) throws Refusal {
        File file = files.get(id);
        if (file == null) {
            throw new Refusal(404, "File not found: " + id);
        }
        return file;
    }

    /** Refuses with 403 when replacing freedBytes by content would pass the quota limit. */
    private static void checkQuota(byte[] content, long freedBytes) throws Refusal {
        long length = content != null ? content.length : 0;
        if (usage() - freedBytes + length > quotaLimit()) {
            throw new Refusal(403, "The user's Drive storage quota has been exceeded.");
        }
    }

    /** Stores content as the file's new head revision; a file whose content is null keeps none. */
    private static void write(File file, byte[] content) {
        ++lastRevision;
        file.setEtag("\"etag-" + lastRevision + "\"");
        file.setHeadRevisionId("rev-" + lastRevision);
        file.setFileSize(content != null ? (long) content.length : null);
        if (content != null) {
            contents.put(file.getId(), content.clone());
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

    /** A connection to the store: the request is answered when it connects. */
    public static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private Reply reply;

        public Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (reply == null) {
                byte[] sent = body.toByteArray();
                if ("gzip".equals(getRequestProperty("Content-Encoding"))) {
                    sent = new GZIPInputStream(new ByteArrayInputStream(sent)).readAllBytes();
                }
                reply = answer(method, url, getRequestProperty("Authorization"), getRequestProperty("If-Match"), sent);
            }
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return reply.status();
        }

        @Override
        public String getResponseMessage() {
            return null;
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return reply.headers();
        }

        @Override
        public String getHeaderField(String name) {
            List<String> values = reply.headers().get(name);
            return values != null ? values.get(0) : null;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream(reply.body());
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }
}
