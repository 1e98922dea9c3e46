package de.ixlavan.sophia.model;

import de.ixlavan.sophia.document.Document;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A row of a document's model table. Relations are columns named
 * {@code <table>_<relation>_id} and are looked up when asked for.
 */
public abstract class SACOEntity {

    private final Document document;
    private final Map<String, String> row;

    protected SACOEntity(Document document, Map<String, String> row) {
        this.document = document;
        this.row = row;
    }

    public Document getDocument() {
        return document;
    }

    /**
     * @return the value of any column of the row as text; null when absent
     */
    public String getAttribute(String column) {
        return row.get(column);
    }

    public int getId() {
        return Integer.parseInt(row.get("id"));
    }

    public String getIdentifier() {
        return row.get("identifier");
    }

    public String getDisplayName() {
        return row.get("displayname");
    }

    public SACOAStandardImage getImage() {
        return getRelated(SACOAStandardImage.class, "image");
    }

    private static String tableOf(Class<?> type) {
        return type.getSimpleName().toLowerCase(Locale.ROOT);
    }

    /**
     * @return the entity this one refers to by the relation; null when it refers to none
     */
    protected <T extends SACOEntity> T getRelated(Class<T> type, String relation) {
        final String id = row.get(tableOf(getClass()) + "_" + relation + "_id");
        return id == null ? null : document.findFirst(type, "id", Integer.parseInt(id));
    }

    /**
     * @return the entities of the type that refer to this one by the relation
     */
    protected <T extends SACOEntity> List<T> getReferring(Class<T> type, String relation) {
        return document.find(type, new Filter(tableOf(type) + "_" + relation + "_id", getId()));
    }
}
