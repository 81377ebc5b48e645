/*
 * Stand-in for the Drive v2 client: part of the Drive replacement, client and server in one. Its
 * requests are answered in process by c3.DriveStore, after the initializer has run on each.
 */
package b3;

import c3.DriveStore;

import java.io.IOException;
import java.io.OutputStream;

import u2.HttpHeaders;
import u2.l_2;

public class a_2 {
    private final l_2 initializer;

    private a_2(l_2 initializer) {
        this.initializer = initializer;
    }

    /** The files resource. */
    public Files n() {
        return new Files();
    }

    /** The about resource. */
    public About m() {
        return new About();
    }

    /** The client builder. */
    public static final class b_2 {
        private final l_2 initializer;

        public b_2(v2.e_2 transport, y2.a_2 jsonFactory, l_2 initializer) {
            this.initializer = initializer;
        }

        /** Sets the application name. */
        public b_2 i(String applicationName) {
            return this;
        }

        /** Builds the client. */
        public a_2 h() {
            return new a_2(initializer);
        }
    }

    public final class Files {
        /** Lists files. */
        public List e() {
            return new List();
        }

        /** Creates a file without content. */
        public Insert c(c3.b_2 metadata) {
            return new Insert(metadata, null);
        }

        /** Creates a file with content. */
        public Insert d(c3.b_2 metadata, u2.c_2 content) {
            return new Insert(metadata, content.getBytes());
        }

        /** Updates a file's metadata and content. */
        public Update f(String id, c3.b_2 metadata, u2.c_2 content) {
            return new Update(id, metadata, content.getBytes());
        }

        /** Deletes a file. */
        public Delete a(String id) {
            return new Delete(id);
        }

        /** Gets a file's metadata or content. */
        public Get b(String id) {
            return new Get(id);
        }

        public final class List extends s2.b_2<c3.c_2> {
            private String query = "";

            private List() {
                super(initializer);
            }

            /** Sets the spaces to search; every file lies in the app-data space. */
            public List J(String spaces) {
                return this;
            }

            /** Sets the fields of the response; every field is answered. */
            public List H(String fields) {
                return this;
            }

            /** Sets the query. */
            public List I(String query) {
                this.query = query;
                return this;
            }

            @Override
            protected c3.c_2 execute(HttpHeaders sent) throws IOException {
                return DriveStore.list(query);
            }
        }

        public final class Insert extends s2.b_2<c3.b_2> {
            private final c3.b_2 metadata;
            private final byte[] content;

            private Insert(c3.b_2 metadata, byte[] content) {
                super(initializer);
                this.metadata = metadata;
                this.content = content;
            }

            /** Sets the fields of the response; every field is answered. */
            public Insert H(String fields) {
                return this;
            }

            @Override
            protected c3.b_2 execute(HttpHeaders sent) throws IOException {
                return DriveStore.insert(metadata, content);
            }
        }

        public final class Update extends s2.b_2<c3.b_2> {
            private final String id;
            private final c3.b_2 metadata;
            private final byte[] content;

            private Update(String id, c3.b_2 metadata, byte[] content) {
                super(initializer);
                this.id = id;
                this.metadata = metadata;
                this.content = content;
            }

            /** Sets the fields of the response; every field is answered. */
            public Update H(String fields) {
                return this;
            }

            @Override
            protected c3.b_2 execute(HttpHeaders sent) throws IOException {
                return DriveStore.update(id, metadata, content, sent.getIfMatch());
            }
        }

        public final class Delete extends s2.b_2<Void> {
            private final String id;

            private Delete(String id) {
                super(initializer);
                this.id = id;
            }

            @Override
            protected Void execute(HttpHeaders sent) throws IOException {
                DriveStore.delete(id);
                return null;
            }
        }

        public final class Get extends s2.b_2<c3.b_2> {
            private final String id;
            private String revisionId;

            private Get(String id) {
                super(initializer);
                this.id = id;
            }

            /** Sets the fields of the response; every field is answered. */
            public Get H(String fields) {
                return this;
            }

            /** Sets the revision to download. */
            public Get I(String revisionId) {
                this.revisionId = revisionId;
                return this;
            }

            @Override
            protected c3.b_2 execute(HttpHeaders sent) throws IOException {
                return DriveStore.get(id);
            }

            /** Downloads the revision's content into out. */
            public void n(OutputStream out) throws IOException {
                send();
                out.write(DriveStore.download(id, revisionId));
            }
        }
    }

    public final class About {
        /** Gets the about resource. */
        public Get a() {
            return new Get();
        }

        public final class Get extends s2.b_2<c3.a_2> {
            private Get() {
                super(initializer);
            }

            /** Sets the fields of the response; every field is answered. */
            public Get H(String fields) {
                return this;
            }

            @Override
            protected c3.a_2 execute(HttpHeaders sent) {
                return DriveStore.about();
            }
        }
    }
}
