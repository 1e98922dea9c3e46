package de.ixlavan.sophia.util.location;

import android.location.Location;

/**
 * Receives the fixes of a {@link LocationModule}.
 */
public interface LocationConsumer {
    void onLocationChanged(Location location);
}
