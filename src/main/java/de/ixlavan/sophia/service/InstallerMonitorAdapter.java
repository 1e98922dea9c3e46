/*
 * Ignores every state change; subclasses override onInstallerStateChanged to react.
 */
package de.ixlavan.sophia.service;

public class InstallerMonitorAdapter implements InstallerMonitor {

    @Override
    public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
    }
}
