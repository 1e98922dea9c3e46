/*
 * Keeps the service object taken from a LocalServiceBinder while bound and forwards each connect
 * and disconnect to its consumer. isConnected and getService reflect only this field.
 */
package de.ixlavan.sophia.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection to a service bound through a {@link LocalServiceBinder}; passes the connection
 * changes on to its consumer.
 */
public class LocalServiceConnection<T> implements ServiceConnection {

    private final ServiceConsumer<T> consumer;
    private T service;

    public LocalServiceConnection(ServiceConsumer<T> consumer) {
        this.consumer = consumer;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a LocalServiceBinder of the same type, such as the one
        // InstallerService.onBind returns; the field is set before the consumer is told.
        service = ((LocalServiceBinder<T>) binder).getService();
        consumer.onServiceConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Cleared before the consumer is told, so isConnected already reads false inside its
        // callback.
        service = null;
        consumer.onServiceDisconnected();
    }

    public T getService() {
        return service;
    }

    public boolean isConnected() {
        return service != null;
    }
}
