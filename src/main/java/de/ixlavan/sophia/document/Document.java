package de.ixlavan.sophia.document;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOEntity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An open document: its database holds the UI strings and one table per model class, its folder
 * the media files.
 */
public class Document {

    private final DocumentInfo info;
    private SQLiteDatabase database;

    public Document(Context context, DocumentInfo info) {
        this.info = info;
    }

    public void open() {
        database = SQLiteDatabase.openDatabase(new File(info.contentPath, DocumentInfo.DATABASE_FILE).getPath(), null,
                SQLiteDatabase.OPEN_READONLY);
    }

    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public DocumentInfo getInfo() {
        return info;
    }

    /**
     * @return the UI string of that name; null when the document has none
     */
    public String getString(String name) {
        try (Cursor cursor = database.rawQuery("SELECT value FROM uistring WHERE name = ?", new String[]{name})) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public Map<String, String> getUIStrings() {
        Map<String, String> strings = new HashMap<>();
        try (Cursor cursor = database.rawQuery("SELECT name, value FROM uistring", null)) {
            while (cursor.moveToNext()) {
                strings.put(cursor.getString(0), cursor.getString(1));
            }
        }
        return strings;
    }

    /**
     * @return the entities of the type's table that pass the filter; all of them for a null filter
     */
    public <T extends SACOEntity> List<T> find(Class<T> type, Filter filter) {
        String selection = null;
        String[] args = null;
        if (filter != null) {
            if (filter.value == null) {
                selection = filter.column + " IS NULL";
            } else {
                selection = filter.column + " = ?";
                args = new String[]{String.valueOf(filter.value)};
            }
        }

        List<T> result = new ArrayList<>();
        try (Cursor cursor = database.query(type.getSimpleName().toLowerCase(Locale.ROOT), null, selection, args,
                null, null, null)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                try {
                    result.add(type.getConstructor(Document.class, Map.class).newInstance(this, row));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Not a model class: " + type.getName(), e);
                }
            }
        }
        return result;
    }

    /**
     * @return the first entity whose attribute has the value; null when there is none
     */
    public <T extends SACOEntity> T findFirst(Class<T> type, String attribute, Object value) {
        final List<T> found = find(type, new Filter(attribute, value));
        return found.isEmpty() ? null : found.get(0);
    }

    public File getPath(SACOAStandardImage image) {
        return getFile(image.getFileName());
    }

    /**
     * @return the file of that name in the document's folder
     */
    public File getFile(String fileName) {
        return new File(info.contentPath, fileName);
    }
}
