/*
 * A presentation row naming a media file and its exhibit.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.Map;

public class SACOStandardPresentation extends SACOEntity {

    public SACOStandardPresentation(Document document, Map<String, String> row) {
        super(document, row);
    }

    public String getMediaFileName() {
        return getAttribute("mediafile");
    }

    /**
     * Reads sacostandardpresentation_exhibit_id and loads the exhibit with that id; null when the
     * column is absent.
     */
    public SACOExhibit getExhibit() {
        return getRelated(SACOExhibit.class, "exhibit");
    }
}
