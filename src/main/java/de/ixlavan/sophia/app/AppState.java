/*
 * Stores the app's persistent flags and choices as key-value pairs in one private
 * shared-preferences file, each with a typed getter and setter. Getters supply defaults for unset
 * keys: museum mode off, no last update (0), automatic update checks on, and the server URL from a
 * string resource. The default and active documents are each stored under two keys derived from a
 * base key, which are written and cleared together.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.content.SharedPreferences;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;

/**
 * The persistent state of the app, kept in the shared preferences.
 */
public final class AppState {

    /**
     * Name of the preferences file; renaming it or any key below loses the values stored under the
     * old names.
     */
    private static final String PREFERENCES = "AppState";
    private static final String MUSEUM_MODE = "museumMode";
    private static final String LAST_UPDATE = "lastUpdateTimestamp";
    private static final String AUTO_CHECK_UPDATES = "autoCheckForUpdates";
    private static final String MIGRATE_DOCUMENTS = "migrateUnmanagedDocuments";
    private static final String DEFAULT_DOCUMENT = "defaultDocument";
    private static final String ACTIVE_DOCUMENT = "activeDocument";
    private static final String SERVER_URL = "serverURL";

    private AppState() {
    }

    private static SharedPreferences prefs(Context context) {
        // The setters use apply, which updates the in-memory preferences at once and writes to
        // disk asynchronously, so a getter right after a setter sees the new value.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static boolean inMuseumMode(Context context) {
        return prefs(context).getBoolean(MUSEUM_MODE, false);
    }

    public static void setMuseumMode(Context context, boolean museumMode) {
        prefs(context).edit().putBoolean(MUSEUM_MODE, museumMode).apply();
    }

    public static long getLastUpdateTimestamp(Context context) {
        return prefs(context).getLong(LAST_UPDATE, 0);
    }

    public static void setLastUpdateTimestamp(Context context, long timestamp) {
        prefs(context).edit().putLong(LAST_UPDATE, timestamp).apply();
    }

    public static boolean getAutoCheckForUpdates(Context context) {
        return prefs(context).getBoolean(AUTO_CHECK_UPDATES, true);
    }

    public static void setAutoCheckForUpdates(Context context, boolean autoCheck) {
        prefs(context).edit().putBoolean(AUTO_CHECK_UPDATES, autoCheck).apply();
    }

    // true until the first migration pass
    public static boolean getMigrateUnmanagedDocuments(Context context) {
        return prefs(context).getBoolean(MIGRATE_DOCUMENTS, true);
    }

    public static void setMigrateUnmanagedDocuments(Context context, boolean migrate) {
        prefs(context).edit().putBoolean(MIGRATE_DOCUMENTS, migrate).apply();
    }

    public static DocumentIdentifier getDefaultDocumentIdentifier(Context context) {
        return getDocumentIdentifier(context, DEFAULT_DOCUMENT);
    }

    public static DocumentIdentifier getActiveDocumentIdentifier(Context context) {
        return getDocumentIdentifier(context, ACTIVE_DOCUMENT);
    }

    /**
     * The document comes before the context here, unlike the other setters; passing null clears
     * the stored document.
     */
    public static void setDefaultDocument(DocumentInfo doc, Context context) {
        setDocument(context, DEFAULT_DOCUMENT, doc);
    }

    public static void setActiveDocument(DocumentInfo doc, Context context) {
        setDocument(context, ACTIVE_DOCUMENT, doc);
    }

    public static String getServerURL(Context context) {
        // The resource default is returned only while no URL has been stored; it is not written
        // back.
        return prefs(context).getString(SERVER_URL, context.getString(R.string.default_server_url));
    }

    public static void setServerURL(Context context, String url) {
        prefs(context).edit().putString(SERVER_URL, url).apply();
    }

    // a document is kept as its id and version; null when none is set
    private static DocumentIdentifier getDocumentIdentifier(Context context, String key) {
        final SharedPreferences prefs = prefs(context);
        final String id = prefs.getString(key + ".id", null);
        // A stored id without a version gives version 0.
        return id == null ? null : new DocumentIdentifier(id, prefs.getInt(key + ".version", 0));
    }

    private static void setDocument(Context context, String key, DocumentInfo doc) {
        final SharedPreferences.Editor editor = prefs(context).edit();
        if (doc == null) {
            // Both keys are removed together, so the getter then returns null.
            editor.remove(key + ".id").remove(key + ".version");
        } else {
            // Only the identifier's id and version are kept; nothing else of the DocumentInfo is
            // stored.
            editor.putString(key + ".id", doc.identifier.id).putInt(key + ".version", doc.identifier.version);
        }
        editor.apply();
    }
}
