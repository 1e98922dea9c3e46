/*
 * A language row; getCode returns its "code" column as stored, or null when the column is absent.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.Map;

public class SACOLanguage extends SACOEntity {

    public SACOLanguage(Document document, Map<String, String> row) {
        super(document, row);
    }

    public String getCode() {
        return getAttribute("code");
    }
}
