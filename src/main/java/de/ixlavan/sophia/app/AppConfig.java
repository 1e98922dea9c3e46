/*
 * Parses the app's JSON configuration into content descriptions, tab descriptions and settings,
 * and manages the files it comes from. The constructor first reads the contents into a map keyed
 * by id, then builds each tab and the settings from that map, so a reference to an unknown content
 * id aborts the whole parse. The static read picks the source: the museum's external copy in
 * museum mode, otherwise the active file in the files dir (after promoting a pending update when
 * asked), falling back to the shipped asset. savePendingUpdate writes a newer server
 * configuration, which the next read with applyPendingUpdate set then promotes.
 */
package de.ixlavan.sophia.app;

import android.content.Context;
import android.os.Bundle;

import de.ixlavan.sophia.content.ContentIdentifier;

import de.ixlavan.sophia.util.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app configuration (JSON): the tabs, the contents they show and the settings.
 * The shipped default lies in the assets, the active copy and a pending update in the files dir,
 * the museum's copy in the external files dir (used in museum mode).
 */
public class AppConfig {

    /**
     * The same name serves the asset, the active copy in the files dir and the museum's copy in
     * the external files dir; only the directory differs.
     */
    private static final String CONFIG_FILE = "config.json";
    private static final String PENDING_FILE = "config.pending.json";

    /**
     * Parsed with valueOf from a tab's accessMode string, defaulting to LIST; any other name
     * throws IllegalArgumentException, not JSONException.
     */
    public enum AccessMode { LIST, KEYPAD }

    /**
     * Parsed with valueOf from a tab's linkBehaviour string, defaulting to INTERNAL when absent;
     * unknown names throw IllegalArgumentException.
     */
    public enum HTMLLinkBehaviour { OFF, INTERNAL, EXTERNAL }

    /**
     * A content the app can install: its package lies at url (relative to the server setting).
     */
    public static class TabContent {
        public String name, id, type, url;
        public int version;
        public long size;
        public boolean isHidden, allowWWANDownload;

        /**
         * Builds the identifier from type, id and version, so a content of type DOCUMENT yields a
         * DocumentIdentifier.
         */
        public ContentIdentifier getContentIdentifier() {
            return ContentIdentifier.create(type, id, version);
        }

        /**
         * Packs every field under its own key, with isHidden stored as hidden; fromBundle reads
         * the same keys back, so the two must change together.
         */
        public Bundle createBundle() {
            final Bundle bundle = new Bundle();
            bundle.putString("name", name);
            bundle.putString("id", id);
            bundle.putString("type", type);
            bundle.putString("url", url);
            bundle.putInt("version", version);
            bundle.putLong("size", size);
            bundle.putBoolean("hidden", isHidden);
            bundle.putBoolean("allowWWANDownload", allowWWANDownload);
            return bundle;
        }

        public static TabContent fromBundle(Bundle bundle) {
            // A null bundle gives a null content; a bundle missing some keys yields null strings,
            // 0 and false for them.
            if (bundle == null) {
                return null;
            }
            final TabContent content = new TabContent();
            content.name = bundle.getString("name");
            content.id = bundle.getString("id");
            content.type = bundle.getString("type");
            content.url = bundle.getString("url");
            content.version = bundle.getInt("version");
            content.size = bundle.getLong("size");
            content.isHidden = bundle.getBoolean("hidden");
            content.allowWWANDownload = bundle.getBoolean("allowWWANDownload");
            return content;
        }
    }

    public static class TabConfig {
        public String tabName, tabTitle, iconFileName;
        public TabContent htmlContent;
    }

    public static class HTMLTabConfig extends TabConfig {
        public String htmlFileName;
        public HTMLLinkBehaviour htmlLinkBehaviour;
    }

    public static class DocumentTabConfig extends TabConfig {
        public TabContent documentContent;
        public AccessMode accessMode;
        // the page of htmlContent shown while the document is not installed
        public String htmlFileName;
        public boolean useKeypadSwitch;
    }

    public static class Settings {
        public TabContent imprintContent;
        public String imprintFileName;
        public String adminPassword;
    }

    /**
     * Required in the JSON; savePendingUpdate compares it to decide whether a server configuration
     * is newer.
     */
    public final int version;
    public final String langCode;
    public Settings settings = new Settings();
    private final List<TabContent> tabContents = new ArrayList<>();
    private final List<TabConfig> tabConfigs = new ArrayList<>();

    AppConfig(JSONObject json) throws JSONException {
        version = json.getInt("version");
        // Falls back to the device language when the JSON has no langCode.
        langCode = json.optString("langCode", Locale.getDefault().getLanguage());

        // Lookup by id for the tab and settings references below; a later content with the same id
        // replaces the earlier one here, while both stay in tabContents.
        final Map<String, TabContent> contents = new HashMap<>();
        final JSONArray contentArray = json.getJSONArray("contents");
        for (int i = 0; i < contentArray.length(); i++) {
            final JSONObject c = contentArray.getJSONObject(i);
            final TabContent content = new TabContent();
            content.name = c.getString("name");
            content.id = c.getString("id");
            content.type = c.getString("type");
            content.version = c.getInt("version");
            content.url = c.getString("url");
            // These optional fields default to 0 and false when absent, while name, id, type,
            // version and url are required.
            content.size = c.optLong("size");
            content.isHidden = c.optBoolean("hidden");
            content.allowWWANDownload = c.optBoolean("allowWWANDownload");
            contents.put(content.id, content);
            tabContents.add(content);
        }

        final JSONArray tabs = json.getJSONArray("tabs");
        for (int i = 0; i < tabs.length(); i++) {
            final JSONObject tab = tabs.getJSONObject(i);
            final TabConfig tabConfig;
            // Only the type "document" gives a document tab; any other type value is read as an
            // HTML tab, and a tab without a type throws.
            if ("document".equals(tab.getString("type"))) {
                final DocumentTabConfig docTab = new DocumentTabConfig();
                // The document reference is required and must name a listed content.
                docTab.documentContent = getContent(contents, tab.getString("document"));
                docTab.accessMode = AccessMode.valueOf(tab.optString("accessMode", "LIST"));
                docTab.htmlFileName = tab.optString("htmlFileName", null);
                docTab.useKeypadSwitch = tab.optBoolean("useKeypadSwitch");
                tabConfig = docTab;
            } else {
                final HTMLTabConfig htmlTab = new HTMLTabConfig();
                // htmlFileName is required for HTML tabs but optional for document tabs.
                htmlTab.htmlFileName = tab.getString("htmlFileName");
                htmlTab.htmlLinkBehaviour = HTMLLinkBehaviour.valueOf(tab.optString("linkBehaviour", "INTERNAL"));
                tabConfig = htmlTab;
            }
            tabConfig.tabName = tab.getString("name");
            tabConfig.tabTitle = tab.optString("title", null);
            tabConfig.iconFileName = tab.optString("icon", null);
            tabConfig.htmlContent = tab.has("htmlContent") ? getContent(contents, tab.getString("htmlContent")) : null;
            tabConfigs.add(tabConfig);
        }

        // Without a settings object all settings fields stay null.
        final JSONObject s = json.optJSONObject("settings");
        if (s != null) {
            settings.imprintContent = s.has("imprintContent") ? getContent(contents, s.getString("imprintContent")) : null;
            settings.imprintFileName = s.optString("imprintFileName", null);
            settings.adminPassword = s.optString("adminPassword", null);
        }
    }

    /**
     * Throws JSONException so that a dangling reference fails the parse like any malformed field.
     */
    private static TabContent getContent(Map<String, TabContent> contents, String id) throws JSONException {
        final TabContent content = contents.get(id);
        if (content == null) {
            throw new JSONException("Unknown content " + id);
        }
        return content;
    }

    /**
     * Returns the list itself in JSON order, not a copy, so a caller that changes it changes this
     * configuration.
     */
    public List<TabConfig> getTabConfigs() {
        return tabConfigs;
    }

    public List<TabContent> getTabContents() {
        return tabContents;
    }

    /**
     * Reads the configuration in use: the museum's copy in museum mode, else the active copy
     * (a pending update becomes the active copy first when asked to), else the shipped default.
     */
    public static AppConfig read(Context context, boolean applyPendingUpdate) throws Exception {
        final File externalFile = getExternalConfigFile(context);
        // The external copy is used only when it exists; in that case a pending update is neither
        // applied nor read.
        if (AppState.inMuseumMode(context) && externalFile != null) {
            return new AppConfig(new JSONObject(ResourceUtil.readText(new FileInputStream(externalFile))));
        }

        final File pendingFile = getPendingUpdateFile(context);
        if (applyPendingUpdate && pendingFile.exists()) {
            // Moves the pending file over the active copy, so it is consumed; while
            // applyPendingUpdate is false it stays in place for a later call.
            pendingFile.renameTo(getActiveConfigFile(context));
        }
        return readActive(context);
    }

    private static AppConfig readActive(Context context) throws Exception {
        final File activeFile = getActiveConfigFile(context);
        // The shipped asset is used only while no active copy has been written.
        final InputStream in = activeFile.exists() ? new FileInputStream(activeFile) : context.getAssets().open(CONFIG_FILE);
        return new AppConfig(new JSONObject(ResourceUtil.readText(in)));
    }

    private static File getActiveConfigFile(Context context) {
        return new File(context.getFilesDir(), CONFIG_FILE);
    }

    public static File getPendingUpdateFile(Context context) {
        return new File(context.getFilesDir(), PENDING_FILE);
    }

    public static File getExternalConfigFile(Context context) {
        // Returns null when the museum's copy is absent, which read treats as having no museum
        // configuration.
        final File file = new File(context.getExternalFilesDir(null), CONFIG_FILE);
        return file.exists() ? file : null;
    }

    public static File getExternalDocumentsDir(Context context) {
        final File dir = new File(context.getExternalFilesDir(null), "documents");
        // Creates the directory whenever it is missing, so callers always get a path to write
        // into.
        dir.mkdirs();
        return dir;
    }

    /**
     * Stores the server's configuration as the pending update when it is newer than the active one.
     */
    public static boolean savePendingUpdate(Context context, JSONObject update) throws Exception {
        // Compares against the active copy or asset, not the museum copy or an earlier pending
        // file. Example: with active version 3, an update of version 3 returns false, while
        // version 4 is written, replacing any pending file.
        if (update.getInt("version") <= readActive(context).version) {
            return false;
        }
        try (FileOutputStream out = new FileOutputStream(getPendingUpdateFile(context))) {
            out.write(update.toString().getBytes("UTF-8"));
        }
        return true;
    }

    public static String getActiveLangCode(Context context) {
        // Reads without applying a pending update, so the language is that of the configuration in
        // use; any failure gives the device language.
        try {
            return read(context, false).langCode;
        } catch (Exception e) {
            return Locale.getDefault().getLanguage();
        }
    }
}
