package de.ixlavan.sophia.service.download;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.HandlerThread;

import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;

/**
 * Downloads files one at a time, highest priority first, on its own thread while a connection is
 * available. Partial files are kept in the cache folder "downloads" until complete.
 */
public class Downloader {

    /**
     * Called on the thread that changes the download. failReason is set after a failure: with
     * COMPLETE it failed for good, with QUEUED it will be retried. COMPLETE without a failReason
     * means the file is at the request's target.
     */
    public interface DownloadListener {

        void onDownloadStateChanged(DownloadState state, DownloadFailReason failReason);

        void onDownloadProgress(long progress, long fileSize);
    }

    private final Context context;
    private final HandlerThread thread = new HandlerThread("Downloader");
    private final DownloadPool pool;
    private final DownloadQueueProcessor processor;
    private final ConnectivityBroadcastReceiver connectivityReceiver;

    public Downloader(final Context context) {
        this.context = context;
        pool = new DownloadPool(new File(context.getCacheDir(), "downloads"));
        thread.start();
        processor = new DownloadQueueProcessor(thread.getLooper(), pool, null);
        connectivityReceiver = new ConnectivityBroadcastReceiver() {
            @Override
            public void onConnectionStateChanged(boolean isConnected) {
                processor.setConnectionAvailable(isConnected);
            }
        };
        context.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        processor.setConnectionAvailable(ConnectivityBroadcastReceiver.hasConnection(context));
    }

    /**
     * A request for a file already being downloaded joins that transfer.
     */
    public DownloadProxy download(final RemoteFileInfo info, final int priority, final DownloadListener listener) {
        return pool.addRequest(new DownloadRequest(info, priority, listener));
    }

    /**
     * Stops downloading; the current transfer ends after its next read.
     */
    public void shutdown() {
        context.unregisterReceiver(connectivityReceiver);
        processor.stopProcessing();
        thread.quitSafely();
    }
}
