package de.ixlavan.sophia.service.download;

import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One transfer of a file into its partial file in the pool's cache folder, shared by every
 * request for that file. The state is set by dispatchState only, after the pool has moved it.
 */
class Download implements Comparable<Download> {

    private static final String LOG_TAG = "Download";

    /**
     * The first retry waits a second, each further one in a row twice as long, up to 32 s.
     */
    static final long RETRY_DELAY = 1000;

    final DownloadPool pool;
    private final RemoteFileInfo fileInfo;
    private final String identifier;
    private final List<DownloadRequest> requests = new CopyOnWriteArrayList<DownloadRequest>();
    private volatile DownloadState state;
    private volatile long progress;
    private volatile String ifRange;
    private volatile DownloadFailReason failReason;
    private volatile long failTime;
    private volatile int retries;

    /**
     * Queues itself in the pool.
     */
    Download(final DownloadRequest request, final DownloadPool pool, final File file) {
        this.pool = pool;
        this.fileInfo = new RemoteFileInfo(request.remoteInfo.url, request.remoteInfo.fileSize, file);
        this.identifier = fileInfo.getIdentifier();
        requests.add(request);
        pool.repool(this, DownloadState.QUEUED);
    }

    DownloadState getState() {
        return state;
    }

    void addRequest(final DownloadRequest request) {
        requests.add(request);
    }

    /**
     * The highest priority of its requests.
     */
    int getPriority() {
        int priority = Integer.MIN_VALUE;
        for (DownloadRequest r : requests) {
            priority = Math.max(priority, r.priority);
        }
        return priority;
    }

    /**
     * Higher priorities come first in the queue.
     */
    @Override
    public int compareTo(final Download other) {
        return Integer.compare(other.getPriority(), getPriority());
    }

    String getIdentifier() {
        return identifier;
    }

    /**
     * The remote file with the partial file as its target.
     */
    RemoteFileInfo getFileInfo() {
        return fileInfo;
    }

    URL getURL() {
        return fileInfo.url;
    }

    long getProgress() {
        return progress;
    }

    /**
     * Reports the new progress to the requests unless delta is 0.
     */
    void setProgress(final long progress, final long delta) {
        this.progress = progress;
        if (delta != 0) {
            for (DownloadRequest r : requests) {
                r.listener.onDownloadProgress(progress, fileInfo.fileSize);
            }
        }
    }

    void dispatchProgressDelta(final long delta) {
        retries = 0;
        setProgress(progress + delta, delta);
    }

    String getIfRange() {
        return ifRange;
    }

    void setIfRange(final String ifRange) {
        this.ifRange = ifRange;
    }

    /**
     * The pool puts a retryable failure back in the queue and ends a permanent one.
     */
    void fail(final DownloadFailReason reason) {
        failReason = reason;
        failTime = System.currentTimeMillis();
        if (!reason.isPermanentFail) {
            retries++;
        }
        pool.repool(this, DownloadState.COMPLETE);
    }

    void clearFail() {
        failReason = null;
    }

    boolean hasFailed() {
        return failReason != null;
    }

    DownloadFailReason getFailReason() {
        return failReason;
    }

    /**
     * Milliseconds left to wait before retrying after a retryable failure.
     */
    long getDelay() {
        if (failReason == null || failReason.isPermanentFail) {
            return 0;
        }
        long backOff = RETRY_DELAY << Math.min(retries - 1, 5);
        return Math.max(0, failTime + backOff - System.currentTimeMillis());
    }

    /**
     * A started download with all its bytes is complete.
     */
    void checkIfComplete() {
        if (state == DownloadState.STARTED && progress == fileInfo.fileSize) {
            pool.repool(this, DownloadState.COMPLETE);
        }
    }

    boolean isComplete() {
        return state == DownloadState.COMPLETE;
    }

    boolean isCancelled() {
        return state == DownloadState.CANCELED;
    }

    void dispatchState(final DownloadState state) {
        this.state = state;
        for (DownloadRequest r : requests) {
            r.listener.onDownloadStateChanged(state, failReason);
        }
    }

    /**
     * Copies the finished file to each request's target, then removes it. Listeners learn of it
     * by the COMPLETE state that follows.
     */
    void offerData() {
        for (DownloadRequest r : requests) {
            try {
                copy(fileInfo.targetFile, r.remoteInfo.targetFile);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Could not store " + r.remoteInfo.targetFile, e);
                failReason = DownloadFailReason.DISK_IO;
            }
        }
        cleanup();
    }

    /**
     * Deletes the partial file.
     */
    void cleanup() {
        fileInfo.targetFile.delete();
    }

    private static void copy(final File from, final File to) throws IOException {
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8 * 1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
