package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.content.ContentRegistry;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.web.ResultHandler;
import de.ixlavan.sophia.service.web.WebRequest;
import de.ixlavan.sophia.service.web.WebService;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@SuppressWarnings({"RedundantSuppression","SameParameterValue"})
public class ContentService extends Service {

    private static final String LOG_TAG = "ContentService";


    private static final long CONTENT_UPDATE_INTERVAL = 43_200_000; // 12h = 43.200.000ms

    //
    // static inner classes
    //

    private static class ConfigUpdateResultHandler implements ResultHandler {

        /**
         * Weak references so an outstanding request does not keep the service or the caller alive;
         * if either is gone, its part of the result is dropped.
         */
        private final WeakReference<ContentService> serviceRef;
        private final WeakReference<OnConfigUpdateCompletedCallback> callbackRef;
        private final OnConfigUpdateCallComplete onComplete;

        public ConfigUpdateResultHandler(ContentService service, OnConfigUpdateCompletedCallback callback,
                                         OnConfigUpdateCallComplete onComplete) {
            this.serviceRef = new WeakReference<>(service);

            if (callback != null) {
                this.callbackRef = new WeakReference<>(callback);
            } else {
                this.callbackRef = null;
            }

            this.onComplete = onComplete;
        }


        @Override
        public void onResult(WebRequest requestID, JSONObject result) {
            try {
                final ContentService service = serviceRef.get();
                if (service == null) {
                    return; // nothing to do anymore
                }

                // save the timestamp of the update check
                AppState.setLastUpdateTimestamp(service, System.currentTimeMillis());

                // check the result
                boolean updateAvailable = AppConfig.savePendingUpdate(service, result);
                // A pending update saved by an earlier check still counts when this result brings
                // nothing new.
                if (!updateAvailable) {
                    updateAvailable = AppConfig.getPendingUpdateFile(service).exists();
                }

                if (callbackRef != null) {
                    final OnConfigUpdateCompletedCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onSuccess(updateAvailable);
                    }
                }

                // schedule the next update if they are enabled
                if (AppState.getAutoCheckForUpdates(service)) {
                    // The timestamp was saved just above, so the next check is scheduled a full
                    // 12h ahead.
                    service.scheduleNextConfigUpdate(null);
                }

            } catch (Exception e) { // an unusable result is reported and rescheduled as a failed check
                onFail(requestID);
                return;
            }

            // Runs on success; when handling the result threw, onFail has run it already.
            if (onComplete != null) {
                onComplete.complete();
            }
        }


        @Override
        public void onFail(WebRequest requestID) {
            // A cancelled request neither reports to the callback nor reschedules, but onComplete
            // still runs below so the web service is unbound.
            if (!requestID.isCanceled()) {
                if (callbackRef != null) {
                    final OnConfigUpdateCompletedCallback callback = callbackRef.get();
                    if (callback != null) {
                        callback.onFail();
                    }
                }

                final ContentService service = serviceRef.get();
                if (service != null) {
                    // schedule the next update if they are enabled
                    if (AppState.getAutoCheckForUpdates(service)) {
                        service.scheduleNextConfigUpdate(null);
                    }
                }
            }

            if (onComplete != null) {
                onComplete.complete();
            }
        }
    }

    //
    // interfaces
    //

    public interface OnConfigUpdateCompletedCallback {
        void onSuccess(boolean updateAvailable);
        void onFail();
    }


    private interface OnConfigUpdateCallComplete {
        void complete();
    }


    private final Map<DocumentIdentifier, Document> openDocuments = new HashMap<>();

    private ContentRegistry contentRegistry;

    private File externalDocumentsDir;
    private List<ContentInfo> externalDocumentInfos;


    private Timer updateTimer;
    private LocalServiceConnection<WebService> webServiceConnection;
    private WebRequest updateRequest;

    @Override
    public void onCreate() {
        super.onCreate();

        // The registry must exist before updateAvailableDocuments uses it.
        contentRegistry = new ContentRegistry(this);

        updateAvailableDocuments();

        if (AppState.getAutoCheckForUpdates(this)) {
            scheduleNextConfigUpdate(null);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new LocalServiceBinder<>(this);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // The timer and the pending request are stopped before unbinding, so no check starts or
        // reports into a destroyed service.
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
        if (updateRequest != null) {
            updateRequest.cancel();
            updateRequest = null;
        }
        unbindWebService();

        for (Document document : openDocuments.values()) {
            document.close();
        }
        openDocuments.clear();

        // The registry is cleaned up and nulled last, after all documents are closed.
        contentRegistry.cleanup();
        contentRegistry = null;
    }


    // Synchronized so that the migration, the verification and the rescan of external documents
    // are never interleaved. initDocumentsDir must run first because getContentState and
    // getContentPath, used by the verification, depend on externalDocumentsDir.
    public synchronized void updateAvailableDocuments() {
        initDocumentsDir();

        // check if there are unmanaged documents and migrate them
        if (AppState.getMigrateUnmanagedDocuments(this)) {
            // migrate the existing docs into the content registry
            final File unmanagedDocumentsDir = new File(getExternalFilesDir(null), "SOPHiA");
            List<ContentInfo> contentInfos = new LinkedList<>();

            if (unmanagedDocumentsDir.exists() && unmanagedDocumentsDir.isDirectory()) {
                scanDocumentDirectory(unmanagedDocumentsDir, contentInfos);
            }

            for (ContentInfo contentInfo : contentInfos) {
                // we can only migrate SOPHiA content
                if (contentInfo.identifier.id.startsWith("de.ixlavan.sophia")) {
                    final ContentState state = contentRegistry.getContentState(contentInfo.identifier);
                    if (state == ContentState.UNAVAILABLE) {
                        contentRegistry.updateContent(contentInfo.identifier, ContentState.INSTALLED,
                                contentInfo.contentPath.getAbsolutePath(), null);
                    }
                    Log.d(LOG_TAG, String.format("Migrated content '%s' version %d to the content registry",
                            contentInfo.identifier.id, contentInfo.identifier.version));
                }
            }

            // The flag is cleared after a single pass, whether or not anything was migrated.
            AppState.setMigrateUnmanagedDocuments(this, false);
        }

        // double-check all registered contents
        final List<ContentIdentifier> registeredContents = contentRegistry.getRegisteredContents();
        for (ContentIdentifier identifier : registeredContents) {
            verifyContentState(identifier);
        }

        // the external content may have changed as well
        externalDocumentInfos = null;
        if (externalDocumentsDir != null) {
            externalDocumentInfos = new LinkedList<>();
            scanDocumentDirectory(externalDocumentsDir, externalDocumentInfos);
        }
    }


    // listFiles() returns null when the directory is missing or cannot be read. Entries that yield
    // no info are skipped.
    private static void scanDocumentDirectory(File dir, List<ContentInfo> infos) {
        final File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                ContentInfo info = readContentInfo(file, null);
                if (info != null) {
                    infos.add(info);
                }
            }
        }
    }


    // Returns null for a non-directory, and for a directory that is neither a document nor has a
    // content.identifier file. When identifier is given, it replaces reading that file.
    private static ContentInfo readContentInfo(File contentPath, ContentIdentifier identifier) {
        ContentInfo result = null;

        if (contentPath.isDirectory()) {
            String contentID = null;
            int version = 0;

            if (identifier != null) { // the identifier is provided - which simplifies things
                contentID = identifier.id;
                version = identifier.version;
            } else {
                // first attempt to create the identifier from the content itself
                try {
                    // The file is expected to hold "id:version". For example, "foo:3" gives id foo
                    // and version 3; a bare "foo" or an unparsable version leaves the version at
                    // 0.
                    String s = ResourceUtil.readTextFile(new File(contentPath, "content.identifier"));
                    if (s != null) {
                        String[] split = s.split(":");
                        contentID = split[0];
                        if (split.length > 1) {
                            try {
                                version = Integer.parseInt(split[1]);
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
            }

            if (DocumentInfo.isDocument(contentPath)) { // the content contains a SOPHiA document metadata
                result = DocumentInfo.readInfo(contentPath, contentID); // extract the document metadata

                // A mismatch is only logged; the result keeps the version read from the metadata.
                if (result != null && identifier != null && version != result.identifier.version) {
                    Log.e(LOG_TAG, String.format("The registered version of %s is %d, but the one read from the document metadata is %d.",
                            identifier.id, identifier.version, result.identifier.version));
                }
            } else if (contentID != null) { // generate a standard content info
                // Content that is not a document is typed "HTML".
                result = new ContentInfo(identifier == null ? new ContentIdentifier(ContentIdentifier.TYPE_HTML, contentID, version) : identifier, contentPath);
            }
        }

        return result;
    }


    //
    // content related operations
    //

    /**
     * Returns a list of registered content identifiers.
     *
     * @return the currently registered content identifiers
     */
    public List<ContentIdentifier> getRegisteredContents() {
        List<ContentIdentifier> identifiers;
        if (externalDocumentInfos != null) {
            // The set merges registered and external identifiers without duplicates; the order of
            // the result is not kept.
            Set<ContentIdentifier> identifierSet = new HashSet<>(contentRegistry.getRegisteredContents());
            for (ContentInfo contentInfo : externalDocumentInfos) {
                identifierSet.add(contentInfo.identifier);
            }
            identifiers = new LinkedList<>(identifierSet);
        } else {
            identifiers = contentRegistry.getRegisteredContents();
        }

        return identifiers;
    }

    public List<ContentInfo> getExternalDocumentInfos() {
        // Returns a copy so callers cannot change the service's list. externalDocumentInfos must
        // be non-null here, because the copy constructor throws NullPointerException on null.
        return new LinkedList<>(externalDocumentInfos);
    }

    /**
     * Creates a document from the identified content.
     *
     * @param identifier identifier of the document
     * @return the identified document instance; null if the document does not exist
     */
    public Document getDocument(DocumentIdentifier identifier) {
        // The cache is first looked up with the requested identifier, then with the best match. A
        // document is stored under its own info identifier, which can differ from the one
        // requested.
        Document document = openDocuments.get(identifier);
        if (document == null) {
            final ContentIdentifier bestMatch = findBestMatch(identifier);

            if (bestMatch instanceof DocumentIdentifier) {
                final DocumentInfo info = getDocumentInfo((DocumentIdentifier) bestMatch);
                if (info != null) {
                    // the content info has been found ....
                    // so check again if the document is open
                    document = openDocuments.get(bestMatch);
                    if (document == null) {
                        // no - create a new document instance
                        document = new Document(this, info);
                    }

                    // cleanup all closed documents
                    cleanupOpenDocuments();
                }
            }
        }

        if (document != null) {
            // A cached document that was closed is reopened and put back into the cache.
            if (!document.isOpen()) {
                // open the document again
                document.open();
                openDocuments.put((DocumentIdentifier) document.getInfo().identifier, document);
            }
        }

        return document;
    }


    /**
     * Returns the document metadata for the identified content.
     *
     * @param identifier DocumentIdentifier
     * @return DocumentInfo; null if not found
     */
    public DocumentInfo getDocumentInfo(DocumentIdentifier identifier) {
        DocumentInfo result = null;

        if (identifier != null) {
            // parse the external content
            result = findExternalDocumentInfo(identifier);

            if (result == null) {
                // parse the registered content
                if (contentRegistry.getContentState(identifier) == ContentState.INSTALLED) {
                    ContentInfo info = readContentInfo(new File(contentRegistry.getContentPath(identifier)), identifier);
                    if (info instanceof DocumentInfo) {
                        result = (DocumentInfo) info;
                    }
                }
            }
        }

        return result;
    }

    private DocumentInfo findExternalDocumentInfo(ContentIdentifier identifier) {
        DocumentInfo result = null;

        if (identifier instanceof DocumentIdentifier && externalDocumentInfos != null) {
            for (ContentInfo info : externalDocumentInfos) {
                if (identifier.equals(info.identifier)) {
                    // Infos matched against a DocumentIdentifier are taken to be DocumentInfo.
                    result = (DocumentInfo) info;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Returns all installed versions of a registered content.
     *
     * @param documentID the identifier of the document
     */
    public ContentIdentifier[] getInstalledContentVersions(String documentID) {
        return contentRegistry.getInstalledContentVersions(documentID);
    }

    /**
     * Retrieves the current state of the identified content.
     *
     * @param identifier identifier of the content
     * @return the current state of the content
     */
    public ContentState getContentState(ContentIdentifier identifier) {
        ContentState result;

        // External documents report INSTALLED whatever the registry holds for them.
        if (identifier instanceof DocumentIdentifier && externalDocumentsDir != null &&
                findExternalDocumentInfo(identifier) != null) {
            result = ContentState.INSTALLED; // external documents are only allowed in museum mode
        } else {
            result = contentRegistry.getContentState(identifier);
        }

        return result;
    }

    /**
     * Retrieves the path where the content is stored.
     *
     * @param identifier identifier of the content
     * @return the path to the content; null if that content is not registered
     */
    public String getContentPath(ContentIdentifier identifier) {
        if (identifier instanceof DocumentIdentifier && externalDocumentsDir != null) {
            DocumentInfo result = findExternalDocumentInfo(identifier);
            if (result != null) {
                return result.contentPath.getAbsolutePath();
            }
        }

        return contentRegistry.getContentPath(identifier);
    }

    /**
     * Updates the state of the identified content.
     * Setting the state to ContentState.UNAVAILABLE removes the content.
     *
     * @param identifier  identifier of the content
     * @param state       the new state of the content
     * @param data        additional data about the content
     * @param contentPath the path where the content is stored
     */
    public void updateContentState(ContentIdentifier identifier, ContentState state, String contentPath, String data) {
        // UNAVAILABLE means removal: the document is closed, its files are deleted and the entry
        // is unregistered.
        if (state == ContentState.UNAVAILABLE) {
            removeContent(identifier);
        } else {
            contentRegistry.updateContent(identifier, state, contentPath, data);
        }
    }


    /**
     * Removes data about a registered content.
     * The content will be cleaned up (to not already installed yet data will be also removed).
     *
     * @param identifier identifier of the content
     */
    public void removeContent(ContentIdentifier identifier) {
        // close the document, if it has been opened
        closeDocument(identifier);

        // Get the info.
        if (identifier instanceof DocumentIdentifier && externalDocumentInfos != null) {
            DocumentInfo info = findExternalDocumentInfo(identifier);
            if (info != null) {
                // the content info has been found ...
                // remove external information immediately
                externalDocumentInfos.remove(info);
                ResourceUtil.deleteDir(info.contentPath, true);
                return;
            }
        }

        if (contentRegistry.getContentState(identifier) != ContentState.UNAVAILABLE) {
            // remove the content first - the registered path may have been removed in a prior operation
            // anyway, since we do not know, whether the path is a FILE or a DIRECTORY, we have to go
            // through both cases :(
            final String path = contentRegistry.getContentPath(identifier);
            // Shared content paths are left on disk but are still unregistered below.
            if (path != null && !contentRegistry.isSharedContentPath(identifier)) {
                File file = new File(path);
                if (file.exists()) {
                    if (file.isFile()) {
                        ResourceUtil.delete(file);
                    } else {
                        ResourceUtil.deleteDir(file, true);
                    }
                }
            }

            contentRegistry.unregister(identifier);
        }
    }


    public ContentIdentifier findBestMatch(ContentIdentifier identifier) {
        ContentIdentifier match = null;
        ContentIdentifier find = null;

        final List<ContentIdentifier> identifiers = getRegisteredContents();
        for (ContentIdentifier registered : identifiers) {
            if (identifier.id.equals(registered.id)) {
                if (getContentState(registered) == ContentState.INSTALLED) {
                    if (identifier.version == registered.version) {
                        // perfect match
                        find = registered;
                        break;
                    } else if (identifier.version > registered.version) {
                        if (match == null || match.version < registered.version) {
                            match = registered;
                        }
                    } else if (identifier.version < registered.version) {
                        if (find == null || find.version < registered.version) {
                            find = registered;
                        }
                    }
                }
            }
        }

        // An exact version wins. Otherwise the newest installed version above the requested one
        // wins, and failing that the newest version below it. Example: requesting 5 with 3, 4, 7
        // and 9 installed gives 9; with only 3 and 4 installed it gives 4. Returns null when no
        // installed version has this id.
        return find != null ? find : match;
    }


    //
    // internal operation
    //

    private void initDocumentsDir() {
        // External documents are used only in museum mode and only when an external config file
        // exists.
        final boolean museumMode = AppState.inMuseumMode(this);
        final File configFile = AppConfig.getExternalConfigFile(this);
        if (museumMode && configFile != null) {
            externalDocumentsDir = AppConfig.getExternalDocumentsDir(this);
        } else {
            externalDocumentsDir = null;
        }

        // ensure that the correct .nomedia marker is in place
        if (externalDocumentsDir != null) {
            // The .nomedia marker keeps the Android media scanner from indexing the external
            // documents. If it cannot be created, that is ignored.
            File noMedia= new File(externalDocumentsDir, ".nomedia");
            if (!noMedia.exists()) {
                try {
                    noMedia.createNewFile();
                } catch (IOException ignored) {
                }
            }
        }
    }


    private void closeDocument(ContentIdentifier identifier) {
        final Document document = openDocuments.remove(identifier);
        if (document != null) {
            document.close();
        }
    }

    private void cleanupOpenDocuments() {
        // cleanup all closed documents
        for (Iterator<Document> iterator = openDocuments.values().iterator(); iterator.hasNext(); ) {
            if (!iterator.next().isOpen()) {
                iterator.remove();
            }
        }
    }




    // For a DEPLOYING entry, the data field names the leftover file of the interrupted install.
    private void cleanupBrokenContentInstall(ContentIdentifier identifier) {
        final String data = contentRegistry.getContentData(identifier);
        if (data != null) {
            File failedInstall = new File(data);
            if (failedInstall.exists()) {
                ResourceUtil.delete(failedInstall);
            }
        }
    }


    public ContentState verifyContentState(ContentIdentifier identifier) {
        ContentState state = getContentState(identifier);
        ContentState result = state;

        // States not listed here are returned unchanged.
        switch (state) {
            case INSTALLED:
            case AVAILABLE:
            case DEPLOYING: { // content getting deployed is like an available content
                String contentPath = getContentPath(identifier);

                // Content whose path is gone is removed entirely, which also closes its open
                // document.
                if (contentPath == null || !new File(contentPath).exists()) {
                    // the content does not exist anymore ... remove registration
                    // seems not to be there anymore - get rid of the identifier
                    updateContentState(identifier, ContentState.UNAVAILABLE, null, null);
                    result = ContentState.UNAVAILABLE;
                } else if (state == ContentState.DEPLOYING) {
                    cleanupBrokenContentInstall(identifier);
                    updateContentState(identifier, ContentState.AVAILABLE,
                            contentRegistry.getContentPath(identifier), null);
                    result = ContentState.AVAILABLE;
                }
                break;
            }
        }

        return result;
    }


    // True only when the requested version is not installed, some other version of the same id is,
    // and none of those is newer. Example: requesting 4 with 2 installed gives true; with 6
    // installed it gives false; with nothing installed it gives false.
    public boolean needsUpdate(ContentIdentifier identifier) {
        boolean result = false;

        final ContentState state = getContentState(identifier);
        if (state == ContentState.UNAVAILABLE) {
            final ContentIdentifier[] available = getInstalledContentVersions(identifier.id);
            if (available.length != 0) {
                boolean update = true;
                for (ContentIdentifier current : available) {
                    if (current.version > identifier.version) {
                        update = false;
                        break;
                    }
                }

                result = update;
            }
        }

        return result;
    }


    protected synchronized void unbindWebService() {
        if (webServiceConnection != null) {
            unbindService(webServiceConnection);
            webServiceConnection = null;
        }
    }


    public void onConfigUpdateSettingChanged(final OnConfigUpdateCompletedCallback callback) {
        final boolean autoCheckUpdates = AppState.getAutoCheckForUpdates(this);

        if (autoCheckUpdates) {
            scheduleNextConfigUpdate(callback);
        } else {
            // Web service unbinding happens here only when a timer had been running.
            if (updateTimer != null) {
                updateTimer.cancel();
                updateTimer = null;

                unbindWebService();
            }
        }
    }


    public synchronized void checkForConfigUpdates(final OnConfigUpdateCompletedCallback callback) {
        // check if we have an open connection
        if (webServiceConnection == null) {
            webServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<WebService>() {
                @Override
                public void onServiceConnected(WebService service) {
                    requestAppConfig(service, callback);
                }

                @Override
                public void onServiceDisconnected() {
                }
            });
            bindService(new Intent(this, WebService.class), webServiceConnection, BIND_AUTO_CREATE);
        } else if (webServiceConnection.isConnected()) {
            requestAppConfig(webServiceConnection.getService(), callback);
        }
    }


    void scheduleNextConfigUpdate(final OnConfigUpdateCompletedCallback callback) {
        final long lastUpdate = AppState.getLastUpdateTimestamp(this);
        // Waits the rest of the 12h interval since the last check. Example: last check 3h ago
        // gives 43,200,000 − 10,800,000 = 32,400,000 ms (9h). Once 12h or more have passed,
        // Math.min caps the elapsed time and the result is 0, so the check runs at once; this
        // includes the case where no check was ever recorded.
        final long nextUpdate = CONTENT_UPDATE_INTERVAL - Math.min(CONTENT_UPDATE_INTERVAL, (System.currentTimeMillis() - lastUpdate));

        if (nextUpdate <= 0) {
            // schedule an immediate update
            checkForConfigUpdates(callback);
        } else {
            // A task scheduled earlier is cancelled with its timer, so only one check is pending.
            if (updateTimer != null) {
                updateTimer.cancel();
            }
            updateTimer = new Timer("Update Timer");
            updateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the timer thread with no callback, so timed checks report to no one.
                    checkForConfigUpdates(null);
                }
            }, nextUpdate);
        }
    }


    private void requestAppConfig(WebService service, final OnConfigUpdateCompletedCallback callback) {
        // cancel the last request (if still running)
        if (updateRequest != null) {
            updateRequest.cancel();
            updateRequest = null;
        }

        try {
            // get the current version info
            final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);

            updateRequest = this.webServiceConnection.getService().requestAppConfig(new ConfigUpdateResultHandler(this, callback,
                    new OnConfigUpdateCallComplete() {
                        @Override
                        public void complete() {
                            // Unbinding after every request means the next check binds the web
                            // service again.
                            unbindWebService();
                        }
                    }),
                    info.packageName, info.versionName, AppConfig.getActiveLangCode(this));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
    }
}
