package de.ixlavan.sophia.content;

public enum ContentState {
    /** not registered */
    UNAVAILABLE,
    /** the package is downloaded, but not deployed yet */
    AVAILABLE,
    /** the package is being unpacked; the registered data names the leftover */
    DEPLOYING,
    INSTALLED
}
