/*
 * An exhibit row with its presentations, an autostart flag and a short description, all read from
 * its columns.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.List;
import java.util.Map;

public class SACOExhibit extends SACOEntity {

    public SACOExhibit(Document document, Map<String, String> row) {
        super(document, row);
    }

    /**
     * Presentation rows whose sacostandardpresentation_exhibit_id column holds this exhibit's id.
     */
    public List<SACOStandardPresentation> getPresentations() {
        return getReferring(SACOStandardPresentation.class, "exhibit");
    }

    /**
     * True only for the exact text "1"; null, "0" or "true" give false.
     */
    public boolean getAutoStartFirstPresentation() {
        return "1".equals(getAttribute("autostartfirstpresentation"));
    }

    public String getShortDescriptionText() {
        return getAttribute("shortdescription");
    }
}
