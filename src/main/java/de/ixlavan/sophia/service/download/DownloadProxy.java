/*
 * Lets a requester steer a shared download: each call hands the download and a target state to its
 * pool's repool, so pausing or cancelling acts on the one transfer every joined request shares.
 */
package de.ixlavan.sophia.service.download;

/**
 * The requester's handle on a download, which it may share with other requesters.
 */
public class DownloadProxy {

    private final Download download;

    DownloadProxy(final Download download) {
        this.download = download;
    }

    public DownloadState getState() {
        return download.getState();
    }

    public void pause() {
        download.pool.repool(download, DownloadState.PAUSED);
    }

    public void resume() {
        // Only a paused download is requeued; in any other state resume does nothing.
        if (download.getState() == DownloadState.PAUSED) {
            download.pool.repool(download, DownloadState.QUEUED);
        }
    }

    public void cancel() {
        download.pool.repool(download, DownloadState.CANCELED);
    }
}
