package de.ixlavan.sophia.service;

/**
 * Receives a locally bound service once the connection is up, and hears when it goes away.
 */
public interface ServiceConsumer<T> {
    void onServiceConnected(T service);
    void onServiceDisconnected();
}
