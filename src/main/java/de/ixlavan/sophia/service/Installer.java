/*
 * Drives one content from its registered state to INSTALLED. start reads the state from the
 * ContentService and either downloads, unpacks or finishes at once. A download that completes is
 * registered as AVAILABLE and then unpacked on a worker thread. Each step's result is posted back
 * to the main handler, which updates the registry and tells the monitors through setState. A
 * finished installer reports to InstallerService, which forgets it. Since the registry is written
 * before and after unpacking, a later installer can resume from the recorded step.
 */
package de.ixlavan.sophia.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.download.DownloadFailReason;
import de.ixlavan.sophia.service.download.DownloadState;
import de.ixlavan.sophia.service.download.Downloader;
import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Installs one content: downloads its package into the cache folder, unpacks it into
 * files/content/<id>-<version> and registers each step with the ContentService. It runs and
 * reports on the main thread; only the transfer and the unpacking run elsewhere.
 */
public class Installer {

    /**
     * Steps told to monitors; COMPLETE and FAILED are final and remove the installer from its
     * service.
     */
    public enum InstallerState {
        DOWNLOADING, DEPLOYING, COMPLETE, FAILED
    }

    private static final String LOG_TAG = "Installer";
    private static final int DOWNLOAD_PRIORITY = 0;

    /**
     * Key under which InstallerService keeps this installer, taken from the content once at
     * construction.
     */
    final ContentIdentifier identifier;
    private final InstallerService service;
    private final AppConfig.TabContent content;
    private final List<InstallerMonitor> monitors = new ArrayList<>();
    /**
     * Callbacks from the downloader and the unpack thread are posted here so that state and
     * registry change only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ContentService contentService;
    /**
     * Set by stop; checked in each posted result, so results that arrive after the service is gone
     * touch neither the registry nor the monitors.
     */
    private boolean stopped;

    Installer(final InstallerService service, final AppConfig.TabContent content) {
        this.service = service;
        this.content = content;
        this.identifier = content.getContentIdentifier();
    }

    void addMonitor(final InstallerMonitor monitor) {
        // Repeated upgradeSilently calls with the same monitor must not notify it twice.
        if (!monitors.contains(monitor)) {
            monitors.add(monitor);
        }
    }

    /**
     * A downloaded package (AVAILABLE) or an interrupted unpacking (DEPLOYING) is unpacked at once;
     * installed content is complete.
     */
    void start(final ContentService contentService) {
        this.contentService = contentService;
        // The installer must have been created by InstallerService and start called once, with a
        // bound ContentService.
        switch (contentService.getContentState(identifier)) {
        case UNAVAILABLE:
            download();
            break;
        case AVAILABLE:
        case DEPLOYING:
            // For AVAILABLE and DEPLOYING the registered path is the package file, since download
            // and deploy both register packageFile.getPath().
            deploy(new File(contentService.getContentPath(identifier)));
            break;
        default:
            setState(InstallerState.COMPLETE);
        }
    }

    /**
     * Once the service is gone, late results are dropped; the registry keeps the last step, so the
     * next installer resumes from it.
     */
    void stop() {
        stopped = true;
    }

    private void download() {
        // For id "a" and version 3 the package is cacheDir/a-3.zip, and it unpacks to
        // files/content/a-3.
        final File packageFile = new File(service.getCacheDir(), identifier.id + "-" + identifier.version + ".zip");
        final URL url;
        try {
            url = new URL(AppState.getServerURL(service) + "/" + content.url);
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Invalid package URL for " + identifier.id, e);
            setState(InstallerState.FAILED);
            return;
        }
        setState(InstallerState.DOWNLOADING);
        service.getDownloader().download(new RemoteFileInfo(url, content.size, packageFile), DOWNLOAD_PRIORITY,
                new Downloader.DownloadListener() {
            @Override
            public void onDownloadStateChanged(final DownloadState state, final DownloadFailReason failReason) {
                // Progress and any other state are ignored; only a final state leads to a
                // decision.
                if (state == DownloadState.COMPLETE || state == DownloadState.CANCELED) {
                    mainHandler.post(() -> {
                        if (stopped) {
                            return;
                        }
                        // A COMPLETE state that carries a fail reason still counts as failed. On
                        // failure the registry is left at UNAVAILABLE, so the next start downloads
                        // again.
                        if (state == DownloadState.COMPLETE && failReason == null) {
                            // Registered as AVAILABLE before unpacking, so a stop at this point
                            // resumes with deploy instead of a new download.
                            contentService.updateContentState(identifier, ContentState.AVAILABLE, packageFile.getPath(), null);
                            deploy(packageFile);
                        } else {
                            setState(InstallerState.FAILED);
                        }
                    });
                }
            }

            @Override
            public void onDownloadProgress(long progress, long fileSize) {
            }
        });
    }

    /**
     * While unpacking, the registry names the target as the leftover of a broken install. A
     * package that can't be unpacked is dropped, so the next attempt downloads it again.
     */
    private void deploy(final File packageFile) {
        final File target = new File(service.getFilesDir(), "content/" + identifier.id + "-" + identifier.version);
        // Written before the thread starts, so an interruption during unpacking leaves DEPLOYING
        // and the path of the target to clear.
        contentService.updateContentState(identifier, ContentState.DEPLOYING, packageFile.getPath(), target.getPath());
        setState(InstallerState.DEPLOYING);
        // Unpacking runs off the main thread; only the boolean result comes back through
        // mainHandler.
        new Thread(() -> {
            final boolean unpacked = unpack(packageFile, target);
            mainHandler.post(() -> {
                if (stopped) {
                    return;
                }
                if (unpacked) {
                    contentService.updateContentState(identifier, ContentState.INSTALLED, target.getPath(), null);
                    // The registry is switched to INSTALLED before the package is deleted, so it
                    // never names a deleted package as AVAILABLE.
                    packageFile.delete();
                    setState(InstallerState.COMPLETE);
                } else {
                    ResourceUtil.deleteDir(target, true);
                    contentService.updateContentState(identifier, ContentState.UNAVAILABLE, null, null);
                    setState(InstallerState.FAILED);
                }
            });
        }, "Installer").start();
    }

    private static boolean unpack(final File packageFile, final File target) {
        // Clears what an interrupted unpack left behind, so old and new files never mix in the
        // target.
        ResourceUtil.deleteDir(target, true);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(packageFile))) {
            byte[] buffer = new byte[8 * 1024];
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(target, entry.getName());
                // An entry whose canonical path does not lie below the target, such as "../x",
                // aborts the unpack and makes it return false.
                if (!file.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    throw new IOException("Entry outside the content folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Entries need not be preceded by their directory entries, so parent folders are
                // created for each file.
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    int n;
                    while ((n = zip.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Could not unpack " + packageFile, e);
            return false;
        }
    }

    private void setState(final InstallerState state) {
        // The service forgets the installer before the monitors hear of it, so a monitor that
        // calls upgradeSilently from this callback gets a fresh installer.
        if (state == InstallerState.COMPLETE || state == InstallerState.FAILED) {
            service.onInstallerFinished(this);
        }
        // Iterates over a copy, so a monitor may add monitors during its callback.
        for (InstallerMonitor monitor : new ArrayList<>(monitors)) {
            monitor.onInstallerStateChanged(this, state);
        }
    }
}
