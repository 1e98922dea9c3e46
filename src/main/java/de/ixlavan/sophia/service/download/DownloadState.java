/*
 * Lifecycle of a shared download, reported to each request's listener.
 */
package de.ixlavan.sophia.service.download;

public enum DownloadState {
    QUEUED, STARTED, PAUSED, COMPLETE, CANCELED
}
