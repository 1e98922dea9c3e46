/*
 * Value type naming one version of a content by type, id and version, with value equality and a
 * bundle form.
 */
package de.ixlavan.sophia.content;

import android.os.Bundle;

import de.ixlavan.sophia.document.DocumentIdentifier;

/**
 * Identifies one version of a content; equal when type, id and version are.
 */
public class ContentIdentifier {

    public static final String TYPE_HTML = "HTML";
    public static final String TYPE_DOCUMENT = "DOCUMENT";

    public final String type;
    public final String id;
    public final int version;

    public ContentIdentifier(String type, String id, int version) {
        this.type = type;
        this.id = id;
        this.version = version;
    }

    public Bundle getBundle() {
        // Uses the same keys, type, id and version, that TabContent's bundle uses for these
        // fields.
        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        bundle.putString("id", id);
        bundle.putInt("version", version);
        return bundle;
    }

    // Documents are always identified by a DocumentIdentifier.
    public static ContentIdentifier create(String type, String id, int version) {
        return TYPE_DOCUMENT.equals(type) ? new DocumentIdentifier(id, version) : new ContentIdentifier(type, id, version);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ContentIdentifier)) {
            return false;
        }
        ContentIdentifier other = (ContentIdentifier) o;
        // A null type or id equals only a null one.
        return version == other.version && equal(type, other.type) && equal(id, other.id);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Combines the type and id hashes (null as 0) with factor 31 and adds the version, over
        // the same fields equals compares. Example: null type and id with version 2 give 2.
        return 31 * (31 * (type == null ? 0 : type.hashCode()) + (id == null ? 0 : id.hashCode())) + version;
    }
}
