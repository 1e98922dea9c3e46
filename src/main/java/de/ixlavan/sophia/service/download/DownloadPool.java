/*
 * Tracks downloads in a priority queue of waiting ones plus two maps, keyed by identifier, for
 * started and paused ones. State changes go through repool, which moves a download between these
 * collections and then calls dispatchState with the new state. Each time a download enters the
 * queue, the registered DownloadQueueListener is notified, and its consumer pulls work with
 * getNext, which moves the head into the active map. When a queued download reaches the head, the
 * lowest-priority active download below it is sent back to the queue.
 */
package de.ixlavan.sophia.service.download;

import android.util.Log;

import de.ixlavan.sophia.util.RemoteFileInfo;

import java.io.File;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;

class DownloadPool {

    private static final String LOG_TAG = "DownloadPool";

    /**
     * Waiting downloads, kept in order by Download's own comparison. getNext takes the head, and
     * repool and checkActiveDownloads compare the head's priority with active ones.
     */
    private final PriorityBlockingQueue<Download> downloadQueue = new PriorityBlockingQueue<Download>();
    /**
     * Paused downloads are left out of getQueueSize, so a pool holding only paused downloads
     * reports zero.
     */
    private final ConcurrentHashMap<String, Download> pausedDownloads = new ConcurrentHashMap<String, Download>();
    /**
     * The initial capacity of 3 only sizes the map; it does not limit how many downloads may be
     * active.
     */
    private final ConcurrentHashMap<String, Download> activeDownloads = new ConcurrentHashMap<String, Download>(3);
    private final File cacheDir;
    private DownloadQueueListener queueListener;


    public interface DownloadQueueListener {

        void onQueue();
    }

    public DownloadPool(final File cacheDir) {

        this.cacheDir = cacheDir;
    }

    public void setDownloadQueueListener(final DownloadQueueListener listener) {

        this.queueListener = listener;
    }

    /**
     * A request for an identifier already known is attached to that download, and repool runs
     * again with its unchanged state, so a queued one is re-sorted and a started one may yield to
     * a higher-priority head. Otherwise a new Download gets a cache file named after the
     * identifier, and the cache directory is created if missing; the new download is not put into
     * any collection here.
     */
    public synchronized DownloadProxy addRequest(final DownloadRequest request) {
        Download d = getDownloadFor(request.remoteInfo);
        if (d != null) {
            DownloadState s = d.getState();
            d.addRequest(request);
            this.repool(d, s);
        } else {
           if (!cacheDir.exists()) {
                cacheDir.mkdirs();

            }

            d = new Download(request, this, new File(cacheDir, request.getFileInfo().getIdentifier()));
        }
        return new DownloadProxy(d);
    }

    /**
     * The download leaves whichever collection its current state points to; cleanup runs even when
     * the state is unhandled and only logged.
     */
    private synchronized void cancel(final Download download) {
        switch (download.getState()) {
        case STARTED:
            activeDownloads.remove(download.getIdentifier());
            break;
        case QUEUED:
            removeFromQueue(download);
            break;
        case PAUSED:
            pausedDownloads.remove(download.getIdentifier());
            break;
        default:
            Log.e(LOG_TAG, "Unhandled download cancel action. Current state: " + download.getState());
        }
        download.cleanup();
    }

    /**
     * Only started or queued downloads move into the paused map; any other state is logged and no
     * collection changes.
     */
    private void pause(final Download download) {
        String ident = download.getFileInfo().getIdentifier();
        switch (download.getState()) {
        case STARTED:
            activeDownloads.remove(ident);
            pausedDownloads.put(ident, download);
            break;
        case QUEUED:
            removeFromQueue(download);
            pausedDownloads.put(ident, download);
            break;
        default:
            Log.e(LOG_TAG, "Unhandled download pause action. Current state: " + download.getState());
        }
    }

    /**
     * Removes the download from the collection its current state names, offers it to the queue and
     * notifies the listener. A null state means a download held in no collection yet. repool calls
     * dispatchState only after its switch, so the state seen here is the old one.
     */
    private void queue(final Download download) {
        if (download.getState() == null) {
            downloadQueue.offer(download);
            if (queueListener != null)
                queueListener.onQueue();
        } else {
            switch (download.getState()) {
            case STARTED:
            case COMPLETE:
                activeDownloads.remove(download.getIdentifier());
                downloadQueue.offer(download);
                if (queueListener != null)
                    queueListener.onQueue();
                break;
            case PAUSED:
                pausedDownloads.remove(download.getIdentifier());
                downloadQueue.offer(download);
                if (queueListener != null)
                    queueListener.onQueue();
                break;
            default:
                Log.e(LOG_TAG, "Unhandled download queue action. Current state: " + download.getState());
            }
        }
    }

    /**
     * This only acts when the download has reached the head of the queue. An active download with a
     * lower priority is then sent back to the queue, which frees a slot for the head.
     */
    private void checkActiveDownloads(final Download download) {
        if (downloadQueue.peek() == download) {
            // Example: the head has priority 5 and active priorities 7, 3 and 1 are visited in
            // that order; 3 lowers the bound to 3, then 1 lowers it to 1, so the priority-1
            // download is sent back.
            int maxPriority = download.getPriority();

            Download minDown = null;
            for (Download d : activeDownloads.values()) {
                if (d.getPriority() < maxPriority) {
                    minDown = d;
                    // the next one must be lower still, so the lowest is sent back
                    maxPriority = d.getPriority();
                }
            }
            if (minDown != null) {
                queue(minDown);
                minDown.dispatchState(DownloadState.QUEUED);
            }
        }
    }

    /**
     * Returns null on an empty queue; otherwise repool with STARTED puts the head into the active
     * map and dispatches STARTED.
     */
    protected synchronized Download getNext() {
        Download d = downloadQueue.poll();
        if (d != null) {
            this.repool(d, DownloadState.STARTED);
        }
        return d;
    }

    /**
     * Removes the given download from the queue by iterating over the whole queue.
     *
     * @param download the download to remove
     * @return true if the download was found and removed
     */
    private boolean removeFromQueue(final Download download) {
        boolean found = false;

        synchronized (downloadQueue) {
            Iterator<Download> it = downloadQueue.iterator();

            while (it.hasNext()) {
                Download d = it.next();
                if (download.equals(d)) {
                    it.remove();
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * If the state changes, the download moves between collections and the new state is dispatched
     * afterwards. A COMPLETE download whose failure is not permanent goes back to the queue and is
     * reported as QUEUED instead. If the state is unchanged, a started download yields to a
     * higher-priority head, and a queued one is removed and offered again so its place matches its
     * current priority.
     */
    public synchronized void repool(final Download download, DownloadState state) {
        if (state != download.getState()) {
            switch (state) {
            case STARTED:
                activeDownloads.put(download.getIdentifier(), download);
                break;
            case QUEUED:
                queue(download);
                checkActiveDownloads(download);
                break;
            case PAUSED:
                pause(download);
                break;
            case COMPLETE:
                activeDownloads.remove(download.getIdentifier());
                if (!download.hasFailed()) {
                    download.offerData();
                } else {
                    if (!download.getFailReason().isPermanentFail) {
                        queue(download);
                        state = DownloadState.QUEUED;
                    }
                }
                break;
            case CANCELED:
                cancel(download);
                break;
            default:
                Log.w(LOG_TAG, "Unhandled download state: " + state);
            }
            download.dispatchState(state);
        } else {
            switch (state) {
            case STARTED:

                Download d = downloadQueue.peek();
                //re-queue if head of queue has higher priority
                if (d != null && d.getPriority() > download.getPriority()) {
                    queue(download);
                    download.dispatchState(DownloadState.QUEUED);
                }
                break;
            case QUEUED:
                // re-order queue by removing & adding download
                if (removeFromQueue(download)) {
                    downloadQueue.offer(download);
                }
                checkActiveDownloads(download);
                break;
            default:
                Log.w(LOG_TAG, String.format("Unhandled identic repool state %s for %s", state, download.getIdentifier()));
            }
        }
    }

    /**
     * Search order is the active map, then the paused map, then the queue. A queued entry in
     * COMPLETE state is skipped, so a new request for it gets a new Download.
     */
    private synchronized Download getDownloadFor(final RemoteFileInfo info) {
        String ident = info.getIdentifier();
        Download download = activeDownloads.get(ident);
        if (download == null) {
            download = pausedDownloads.get(ident);
            if (download == null) {
                for (Download d : downloadQueue) {
                    if (d.getIdentifier().equals(ident)) {
                        if (d.getState() != DownloadState.COMPLETE) { // return download unless COMPLETE
                            return d;
                        }
                    }
                }
                return null;
            }
        }
        return download;
    }

    /**
     * Counts waiting and active downloads but not paused ones; the processor treats zero as a
     * finished queue.
     */
    public int getQueueSize() {
        return downloadQueue.size() + activeDownloads.size();
    }

    /**
     * Compares the URL string with active, then paused, then queued downloads and wraps the first
     * match in a new proxy. Null input or no match gives null.
     */
    protected DownloadProxy findDownloadForURL(final String url) {
        if (url == null)
            return null;

        for (Download d : activeDownloads.values()) {
            if (url.equals(d.getURL().toString())) {
                return new DownloadProxy(d);
            }
        }
        for (Download d : pausedDownloads.values()) {
            if (url.equals(d.getURL().toString())) {
                return new DownloadProxy(d);
            }
        }
        for (Download d : downloadQueue) {
            if (url.equals(d.getURL().toString())) {
                return new DownloadProxy(d);
            }
        }
        return null;
    }

}
