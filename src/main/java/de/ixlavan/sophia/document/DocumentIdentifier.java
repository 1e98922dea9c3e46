/*
 * Wraps a document's id and version as content of the document type; the Bundle constructor reads
 * the "id" and "version" entries, and a missing version reads as 0.
 */
package de.ixlavan.sophia.document;

import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;

/**
 * Identifies one version of a document.
 */
public class DocumentIdentifier extends ContentIdentifier {

    public DocumentIdentifier(String id, int version) {
        super(TYPE_DOCUMENT, id, version);
    }

    public DocumentIdentifier(Bundle bundle) {
        this(bundle.getString("id"), bundle.getInt("version"));
    }
}
