package de.ixlavan.sophia.service.download;

import de.ixlavan.sophia.util.RemoteFileInfo;

/**
 * One requester's wish for a file: where it goes, how urgent it is and whom to tell.
 */
class DownloadRequest {

    final RemoteFileInfo remoteInfo;
    final int priority;
    final Downloader.DownloadListener listener;

    DownloadRequest(final RemoteFileInfo remoteInfo, final int priority, final Downloader.DownloadListener listener) {
        this.remoteInfo = remoteInfo;
        this.priority = priority;
        this.listener = listener;
    }

    RemoteFileInfo getFileInfo() {
        return remoteInfo;
    }
}
