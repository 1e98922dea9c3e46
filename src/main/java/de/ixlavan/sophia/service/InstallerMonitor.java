package de.ixlavan.sophia.service;

/**
 * Learns on the main thread of each step of an installation.
 */
public interface InstallerMonitor {

    void onInstallerStateChanged(Installer installer, Installer.InstallerState state);
}
