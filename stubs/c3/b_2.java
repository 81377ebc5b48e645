/*
 * Stand-in for the Drive v2 file resource: part of the Drive replacement.
 */
package c3;

import java.util.List;

public class b_2 {
    String id;
    String title;
    String description;
    String mimeType;
    List<d_2> parents;
    String etag;
    Long fileSize;
    String headRevisionId;

    /** The file id. */
    public String u() {
        return id;
    }

    /** The title. */
    public String v() {
        return title;
    }

    /** The description. */
    public String o() {
        return description;
    }

    /** The etag. */
    public String r() {
        return etag;
    }

    /** The content size in bytes; null for a file without content. */
    public Long s() {
        return fileSize;
    }

    /** The head revision id. */
    public String t() {
        return headRevisionId;
    }

    /** Sets the title. */
    public b_2 A(String title) {
        this.title = title;
        return this;
    }

    /** Sets the description. */
    public b_2 x(String description) {
        this.description = description;
        return this;
    }

    /** Sets the mime type. */
    public b_2 y(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /** Sets the parent folders. */
    public b_2 z(List<d_2> parents) {
        this.parents = parents;
        return this;
    }

    b_2 copy() {
        b_2 copy = new b_2().A(title).x(description).y(mimeType).z(parents);
        copy.id = id;
        copy.etag = etag;
        copy.fileSize = fileSize;
        copy.headRevisionId = headRevisionId;
        return copy;
    }
}
