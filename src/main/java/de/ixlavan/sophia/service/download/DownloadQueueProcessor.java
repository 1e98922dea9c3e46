/*
 * Runs downloads one at a time on the looper given to the constructor, pulling them from the pool
 * while a connection is available. The pool calls onQueue whenever it queues something, which
 * posts the processing loop if it is not running and wakes any pending delay wait. The loop takes
 * a download with getNext, waits out its delay, streams it over HTTP into its target file with
 * resume support, and hands unfinished downloads back to the pool as queued. When the loop ends
 * with nothing queued or active, the completion listener is told.
 */
package de.ixlavan.sophia.service.download;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;
import de.ixlavan.sophia.util.ResourceUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.zip.GZIPInputStream;

class DownloadQueueProcessor extends Handler implements DownloadPool.DownloadQueueListener {

    private static final String LOG_TAG = "DownloadQueueProcessor";

    static final int CONNECT_TIMEOUT = 3000;
    static final int READ_TIMEOUT = 30000;

    /**
     * Set when the loop is posted and cleared by stopProcessing or by the loop's end. Both the
     * loop and the transfer check it, so clearing it stops work after the current read.
     */
    private volatile boolean isRunning = false;
    private volatile boolean isConnected = false;
    private final DownloadPool pool;
    private final DownloadQueueCompleteListener queueListener;

    interface DownloadQueueCompleteListener {

        public void onDownloadQueueComplete();
    }

    /**
     * Registering as the pool's listener makes every queueing in the pool call onQueue.
     */
    public DownloadQueueProcessor(final Looper looper, final DownloadPool pool, final DownloadQueueCompleteListener queueListener) {
        super(looper);
        this.pool = pool;
        this.queueListener = queueListener;
        pool.setDownloadQueueListener(this);
    }

    /**
     * In any case other than a connection plus queued or active downloads, including a connection
     * with an empty pool, the running flag is cleared.
     */
    public void setConnectionAvailable(final boolean isConnected) {
        this.isConnected = isConnected;
        if (this.isConnected && pool.getQueueSize() != 0) {
            processQueue();
        } else {
            stopProcessing();
        }
    }

    /**
     * notify cuts short the loop's wait on a download's delay, so a newly queued download is
     * considered at once. The loop is posted only when it is not already marked running.
     */
    private synchronized void processQueue() {

        this.notify();
        if (!isRunning) {
            isRunning = true;
            post(queueProcessor);
        }
    }

    public void stopProcessing() {

        isRunning = false;

    }

    public void onQueue() {

        processQueue();

    }

    /**
     * Failures are recorded on the download with fail instead of being thrown, so the caller reads
     * the outcome from the download.
     */
    private void processDownload(final Download d) {
        if (d != null) {
            long expectedSize;
            long progressDelta;
            HttpURLConnection conn = null;

            d.clearFail();
            RemoteFileInfo fileInfo = d.getFileInfo();
            File outFile = fileInfo.targetFile;
            long downloadSize = outFile.length();

            // validate size with last progress
            if (downloadSize != d.getProgress()) {
                // file has apparently been manipulated, restart the download
                d.setIfRange(null);
                d.setProgress(0, 0);
            }
            expectedSize = fileInfo.fileSize;
            // Example: fileSize 1000 and progress 400 give a delta of 600, which is below 1000, so
            // bytes=400- is requested. A delta equal to the file size means a fresh download
            // without a Range header.
            progressDelta = expectedSize - d.getProgress();
            if (progressDelta == 0) {
                // nothing left to download
                d.checkIfComplete();
                return;
            } else if (!ResourceUtil.isStorageSpaceAvailable(outFile.getParent(), progressDelta)) {
                Log.e(LOG_TAG, "Not enough space for downloading " + fileInfo.targetFile.getName());
                d.fail(DownloadFailReason.DISK_IO);
                return;
            }
            try {
                Log.d(LOG_TAG, "Opening URL connection: " + fileInfo.url);
                conn = (HttpURLConnection) fileInfo.url.openConnection();
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept-Encoding", "gzip");
                String ifRange = d.getIfRange();
                if (progressDelta < expectedSize) { // resume a partial download
                    conn.setRequestProperty("Range", "bytes=" + (expectedSize - progressDelta) + "-");
                    // a gzip-encoded part would lack the gzip header, so the rest is asked for plain
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    if (ifRange != null) // may be lastModified
                        conn.setRequestProperty("If-Range", ifRange);
                }
                int sc = conn.getResponseCode();
                if (sc != HttpURLConnection.HTTP_OK && sc != HttpURLConnection.HTTP_PARTIAL) {
                    Log.e(LOG_TAG, "Download " + fileInfo.targetFile.getName() + " failed. Server response: " + sc);
                    d.fail(DownloadFailReason.INVALID_SERVER_RESPONSE);
                    return;
                }
                // Bytes are appended only on 206. A 200 answer, which a server sends when it
                // ignores the Range or when the If-Range validator no longer matches, rewrites the
                // file from its start.
                final boolean append = sc == HttpURLConnection.HTTP_PARTIAL;
                // pick last modified if no eTag available
                ifRange = conn.getHeaderField("ETag");
                if (ifRange == null) {
                    ifRange = conn.getHeaderField("Last-Modified");
                }
                // The validator is stored for the If-Range header of the next resume of this
                // download.
                d.setIfRange(ifRange);
                BufferedOutputStream outStream = new BufferedOutputStream(new FileOutputStream(outFile, append), 8 * 1024);
                byte[] buffer = new byte[8 * 1024];
                InputStream responseStream = null;
                try {
                    if ("gzip".equals(conn.getContentEncoding())) {
                        responseStream = new GZIPInputStream(conn.getInputStream());
                    } else {
                        responseStream = conn.getInputStream();
                    }
                    // The loop stops when processing is stopped, the connection drops, or the
                    // download leaves STARTED, for example when paused, canceled or sent back to
                    // the queue. The bytes written so far stay in the file for a later resume.
                    while (isRunning && isConnected && d.getState() == DownloadState.STARTED) {
                        int nRead;
                        try {
                            // Read errors count as INTERRUPTED and write errors as DISK_IO, so the
                            // failure reason tells network trouble from storage trouble.
                            nRead = responseStream.read(buffer);
                            if (nRead == -1) {
                                break;
                            }
                        } catch (IOException x) {
                            Log.w(LOG_TAG, "Download interrupted: " + fileInfo.targetFile.getName(), x);
                            d.fail(DownloadFailReason.INTERRUPTED);
                            break;
                        }
                        try {
                            outStream.write(buffer, 0, nRead);
                            d.dispatchProgressDelta(nRead);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "A IO error occurred while writing " + fileInfo.targetFile.getName(), e);
                            d.fail(DownloadFailReason.DISK_IO);
                            break;
                        }
                    }
                } finally {
                    try {
                        if (responseStream != null) {
                            responseStream.close();
                        }
                    } finally {
                        // The output is flushed and closed even if closing the response throws, so
                        // the partial data reaches the file.
                        outStream.flush();
                        outStream.close();
                    }
                }
            } catch (IOException e) {
                Log.w(LOG_TAG, "A IO error occurred while downloading " + fileInfo.targetFile.getName(), e);
                // Errors while connecting or reading the response code land here and are also
                // recorded as INTERRUPTED.
                d.fail(DownloadFailReason.INTERRUPTED);
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // This also runs after the loop condition stopped the transfer early, as long as no
            // failure was recorded.
            if (!d.hasFailed()) {
                d.checkIfComplete();
            }
        }
    }

    private final Runnable queueProcessor = new Runnable() {

        @Override
        public void run() {
            while (isRunning && isConnected) {
                // getNext has already marked the download STARTED and put it in the pool's active
                // map.
                Download d = pool.getNext();
                if (d == null) {
                    break;
                } else {
                    long delay = d.getDelay();
                    if (delay > 0) {
                        try {
                            synchronized (DownloadQueueProcessor.this) {
                                // A notify from processQueue can end the wait early; either way
                                // delay becomes 0 and the download runs. Only an interrupt leaves
                                // delay above 0, which skips the transfer and leads to re-queueing
                                // below.
                                DownloadQueueProcessor.this.wait(delay);
                                delay = 0;
                            }
                        } catch (InterruptedException e) {
                        }
                    }
                    if (delay == 0) {
                        processDownload(d);
                    }

                    // re-queue if Download hasn't been fully downloaded
                    if (!d.isComplete() && !d.isCancelled() && d.getState() != DownloadState.PAUSED) {
                        pool.repool(d, DownloadState.QUEUED);
                    }
                }
            }
            // The flag is reset so the next onQueue posts the loop again. A download queued while the
            // loop was ending saw the flag still set, so the loop is posted again for it. Completion
            // is reported only when nothing is queued or active.
            isRunning = false;
            if (isConnected && pool.getQueueSize() != 0) {
                processQueue();
            }
            if (pool.getQueueSize() == 0 && queueListener != null) {
                queueListener.onDownloadQueueComplete();
            }
        }
    };
}
