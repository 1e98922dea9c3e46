package de.ixlavan.sophia.service.download;

/**
 * A permanent failure ends the download; the others put it back in the queue for a retry.
 */
public enum DownloadFailReason {
    DISK_IO(true),
    INVALID_SERVER_RESPONSE(true),
    INTERRUPTED(false);

    public final boolean isPermanentFail;

    DownloadFailReason(final boolean isPermanentFail) {
        this.isPermanentFail = isPermanentFail;
    }
}
