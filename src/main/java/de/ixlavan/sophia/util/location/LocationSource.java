package de.ixlavan.sophia.util.location;

/**
 * Something whose location tracking can be switched on and off, e.g. by a page's link.
 */
public interface LocationSource {
    void setLocationTrackingEnabled(boolean enabled);
}
