/*
 * Keeps one SQLite row per content version, keyed by type, id and version, holding its state name,
 * storage path and a free-form data string. Reads go through query for a single column or through
 * list for identifiers, and updateContent updates a row or inserts it when none matched. States
 * are stored with name() and read back with valueOf, so stored names must match ContentState
 * constants.
 */
package de.ixlavan.sophia.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Persistent record of the contents known to the app: their state, path and additional data.
 * Contents that are not registered are UNAVAILABLE.
 */
public class ContentRegistry {

    private static final String DATABASE_NAME = "contents.db";
    private static final String TABLE = "content";
    /**
     * The placeholders take type, id and version in that order, which keyOf and
     * isSharedContentPath supply.
     */
    private static final String KEY = "type = ? AND id = ? AND version = ?";

    private final SQLiteOpenHelper helper;

    public ContentRegistry(Context context) {
        // Schema version 1; the table is created when the database file is first opened.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (type TEXT NOT NULL, id TEXT NOT NULL, version INTEGER NOT NULL, "
                        + "state TEXT NOT NULL, path TEXT, data TEXT, PRIMARY KEY (type, id, version))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    private static String[] keyOf(ContentIdentifier identifier) {
        // Selection arguments are strings, so the version is passed as text.
        return new String[]{identifier.type, identifier.id, String.valueOf(identifier.version)};
    }

    // The column of the identified entry; null when it is not registered.
    private String query(ContentIdentifier identifier, String column) {
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{column}, KEY,
                keyOf(identifier), null, null, null)) {
            // Only the first matching row is read; the primary key allows at most one.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    public ContentState getContentState(ContentIdentifier identifier) {
        final String state = query(identifier, "state");
        // valueOf throws when a stored name matches no ContentState constant.
        return state == null ? ContentState.UNAVAILABLE : ContentState.valueOf(state);
    }

    public String getContentPath(ContentIdentifier identifier) {
        return query(identifier, "path");
    }

    public String getContentData(ContentIdentifier identifier) {
        return query(identifier, "data");
    }

    /**
     * Registers the content or changes its entry. A null path keeps the registered one.
     */
    public void updateContent(ContentIdentifier identifier, ContentState state, String path, String data) {
        final SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", state.name());
        // data is always written, so null clears it, while path is written only when given.
        values.put("data", data);
        if (path != null) {
            values.put("path", path);
        }

        // update returns the number of changed rows; 0 means no entry exists yet, so the key
        // columns are added and the row inserted, with path left null when none was given.
        if (db.update(TABLE, values, KEY, keyOf(identifier)) == 0) {
            values.put("type", identifier.type);
            values.put("id", identifier.id);
            values.put("version", identifier.version);
            db.insert(TABLE, null, values);
        }
    }

    public List<ContentIdentifier> getRegisteredContents() {
        return list(null, null);
    }

    public ContentIdentifier[] getInstalledContentVersions(String id) {
        // Matches by id across all types and returns every installed version of it.
        final List<ContentIdentifier> identifiers = list("id = ? AND state = ?", new String[]{id, ContentState.INSTALLED.name()});
        return identifiers.toArray(new ContentIdentifier[0]);
    }

    private List<ContentIdentifier> list(String selection, String[] args) {
        List<ContentIdentifier> result = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"type", "id", "version"},
                selection, args, null, null, null)) {
            while (cursor.moveToNext()) {
                // Built with ContentIdentifier.create, so document rows come back as
                // DocumentIdentifier.
                result.add(ContentIdentifier.create(cursor.getString(0), cursor.getString(1), cursor.getInt(2)));
            }
        }
        return result;
    }

    /**
     * @return true when another entry is registered with the same path as the identified one
     */
    public boolean isSharedContentPath(ContentIdentifier identifier) {
        final String path = getContentPath(identifier);
        if (path == null) {
            return false;
        }
        // Counts rows with the same path other than the identified one; for example, two versions
        // sharing one directory both report true.
        try (Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id"},
                "path = ? AND NOT (" + KEY + ")",
                new String[]{path, identifier.type, identifier.id, String.valueOf(identifier.version)},
                null, null, null)) {
            return cursor.getCount() > 0;
        }
    }

    public void unregister(ContentIdentifier identifier) {
        // Deleting an identifier that is not registered changes nothing.
        helper.getWritableDatabase().delete(TABLE, KEY, keyOf(identifier));
    }

    /**
     * Releases the database.
     */
    public void cleanup() {
        // Closes the database the helper has open.
        helper.close();
    }
}
