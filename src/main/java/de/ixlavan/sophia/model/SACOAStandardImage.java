/*
 * A row of the image table; its "filename" column names a file that Document.getPath resolves
 * inside the document folder.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.Map;

public class SACOAStandardImage extends SACOEntity {

    public SACOAStandardImage(Document document, Map<String, String> row) {
        super(document, row);
    }

    public String getFileName() {
        return getAttribute("filename");
    }
}
