/*
 * Keeps at most one Installer per content identifier and starts it once the ContentService is
 * bound. upgradeSilently either starts an installer at once or queues it until the binding
 * arrives. Installers report back through onInstallerFinished, which frees their identifier.
 * onDestroy stops the running installers before it shuts down the downloader and unbinds.
 */
package de.ixlavan.sophia.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.service.download.Downloader;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Installs content packages from the server, one installer per content. Called on the main
 * thread; installers wait for the ContentService binding before they start.
 */
public class InstallerService extends Service {

    /**
     * Gives clients a connection type for this service, built on the generic local connection.
     */
    public static class InstallerServiceConnection extends LocalServiceConnection<InstallerService> {

        public InstallerServiceConnection(ServiceConsumer<InstallerService> consumer) {
            super(consumer);
        }
    }

    /**
     * Running installers by identifier; an entry lives from upgradeSilently until the installer
     * reports COMPLETE or FAILED.
     */
    private final Map<ContentIdentifier, Installer> installers = new HashMap<>();
    /**
     * Installers created before the ContentService binding arrived; each is started once, and the
     * list is then cleared.
     */
    private final List<Installer> pendingInstallers = new LinkedList<>();
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private Downloader downloader;

    @Override
    public void onCreate() {
        super.onCreate();
        downloader = new Downloader(this);
        contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                // start may finish at once and remove the installer from the map, but it never
                // touches this list, so the loop is not disturbed.
                for (Installer installer : pendingInstallers) {
                    installer.start(service);
                }
                pendingInstallers.clear();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        // The binding arrives later through the consumer above; until then upgradeSilently queues
        // installers.
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind; LocalServiceConnection takes this service back out of it.
        return new LocalServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopped installers drop the downloads and unpacks that finish later, so nothing reaches
        // a destroyed service.
        for (Installer installer : installers.values()) {
            installer.stop();
        }
        downloader.shutdown();
        unbindService(contentServiceConnection);
    }

    /**
     * Installs the newest package of the content; a second call while it runs only adds the
     * monitor.
     */
    public void upgradeSilently(AppConfig.TabContent content, InstallerMonitor monitor) {
        // The map entry and the monitor are set before start, because start can reach COMPLETE
        // synchronously, for example for installed content. The monitor must hear it, and
        // onInstallerFinished must find the entry.
        Installer installer = installers.get(content.getContentIdentifier());
        if (installer == null) {
            installer = new Installer(this, content);
            installers.put(installer.identifier, installer);
            installer.addMonitor(monitor);
            if (contentServiceConnection.isConnected()) {
                installer.start(contentServiceConnection.getService());
            } else {
                pendingInstallers.add(installer);
            }
        } else {
            installer.addMonitor(monitor);
        }
    }

    Downloader getDownloader() {
        return downloader;
    }

    void onInstallerFinished(Installer installer) {
        // Frees the identifier, so the next upgradeSilently for the same content creates a new
        // installer.
        installers.remove(installer.identifier);
    }
}
