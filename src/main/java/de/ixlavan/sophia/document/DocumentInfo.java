package de.ixlavan.sophia.document;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import de.ixlavan.sophia.content.ContentInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The metadata of a document folder, read without opening the document.
 */
public class DocumentInfo extends ContentInfo {

    static final String DATABASE_FILE = "document.db";
    private static final int SUPPORTED_FORMAT_VERSION = 1;

    /** true when the document's format is not supported; such a document is listed, not opened */
    public final boolean isObsolete;
    private final String documentName;

    private DocumentInfo(DocumentIdentifier identifier, File contentPath, String documentName, boolean isObsolete) {
        super(identifier, contentPath);
        this.documentName = documentName;
        this.isObsolete = isObsolete;
    }

    /**
     * @return true when the directory holds a document
     */
    public static boolean isDocument(File dir) {
        return new File(dir, DATABASE_FILE).isFile();
    }

    /**
     * Reads the metadata of the document in the directory.
     *
     * @param contentID the id of the document; null to take the one of the metadata
     * @return the info; null when the metadata cannot be read
     */
    public static DocumentInfo readInfo(File dir, String contentID) {
        Map<String, String> metadata = new HashMap<>();
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, DATABASE_FILE).getPath(), null,
                    SQLiteDatabase.OPEN_READONLY);
            try (Cursor cursor = db.rawQuery("SELECT name, value FROM metadata", null)) {
                while (cursor.moveToNext()) {
                    metadata.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                db.close();
            }
        } catch (SQLiteException e) {
            return null;
        }

        final String id = contentID != null ? contentID : metadata.get("id");
        final boolean obsolete = parseInt(metadata.get("formatVersion")) != SUPPORTED_FORMAT_VERSION;
        return new DocumentInfo(new DocumentIdentifier(id, parseInt(metadata.get("version"))), dir,
                metadata.get("name"), obsolete);
    }

    // 0 for a missing or malformed number
    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean isObsolete() {
        return isObsolete;
    }

    /**
     * @return the name of the document's folder
     */
    public String getFileName() {
        return contentPath.getName();
    }

    /**
     * @return the name the document gives itself
     */
    public String getDocumentName() {
        return documentName;
    }
}
