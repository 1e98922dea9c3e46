/*
 * A container row; getExhibits loads the exhibit rows whose sacoexhibit_container_id column equals
 * this row's id.
 */
package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.List;
import java.util.Map;

public class SACOContainer extends SACOEntity {

    public SACOContainer(Document document, Map<String, String> row) {
        super(document, row);
    }

    public List<SACOExhibit> getExhibits() {
        return getReferring(SACOExhibit.class, "container");
    }
}
