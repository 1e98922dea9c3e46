/*
 * Delivers location fixes to a consumer for one fragment, and only while three conditions hold:
 * tracking is wanted, the fragment is resumed and fine-location permission is granted. The
 * fragment drives it through attachTo, onResume, onPause, saveStateTo, onRequestPermissionsResult
 * and detach. setLocationTrackingEnabled and the permission result can start updates in between.
 * startUpdates asks for the permission at most once per pending request, and a granted result
 * calls it again. One listener serves every provider, and the receivingUpdates flag makes repeated
 * start and stop calls harmless.
 */
package de.ixlavan.sophia.util.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.List;

/**
 * Location tracking for a fragment: once enabled (and permitted), GPS and network fixes go to the
 * consumer while the fragment is resumed. The fragment forwards its lifecycle and permission
 * results here.
 */
public class LocationModule implements LocationSource {
    /**
     * Bundle key for trackingEnabled; attachTo reads it and saveStateTo writes it.
     */
    private static final String TRACKING_ENABLED = "LocationModule.trackingEnabled";
    /**
     * Sent with the permission request; onRequestPermissionsResult ignores results that carry any
     * other code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x10c;
    /**
     * Only the first entry is checked in startUpdates, and only grantResults[0] is read in the
     * result.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};
    /**
     * Registration order; each provider missing from getAllProviders is skipped.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    /**
     * Passed as minTime and minDistance to requestLocationUpdates for every provider.
     */
    private static final long MIN_TIME_MS = 1000;
    private static final float MIN_DISTANCE_M = 1;

    /**
     * Inside a tab the request goes to the parent TabActivity, whose result comes back to the tab's
     * activity (TabActivityPermissionsWorkaround). The code is the one the support library numbered
     * for the fragment, so the tab's activity passes the result on to it.
     */
    private static final ActivityCompat.PermissionCompatDelegate THROUGH_PARENT = new ActivityCompat.PermissionCompatDelegate() {
        @Override
        public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
            // Returning true tells ActivityCompat the request was handled, so the tab's own
            // activity does not ask as well; getParent() is non-null here because
            // requestPermission installs this delegate only then.
            activity.getParent().requestPermissions(permissions, requestCode);
            return true;
        }

        @Override
        public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // False leaves activity results to the normal path; only permission requests are
            // rerouted.
            return false;
        }
    };

    /**
     * Set by attachTo and cleared by detach; startUpdates and requestPermission dereference it, so
     * they may only run while attached.
     */
    private Fragment fragment;
    /**
     * May be null; fixes are then dropped.
     */
    private LocationConsumer consumer;
    /**
     * Fetched in startUpdates and kept so stopUpdates can remove the listener.
     */
    private LocationManager locationManager;
    private boolean trackingEnabled;
    private boolean resumed;
    /**
     * True while a request is pending, which keeps repeated starts from stacking dialogs.
     */
    private boolean permissionRequested;
    /**
     * True once the listener is registered; stopUpdates only acts when it is set.
     */
    private boolean receivingUpdates;

    /**
     * One listener instance goes to every provider, so a single removeUpdates call unregisters all
     * of them.
     */
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (consumer != null) {
                consumer.onLocationChanged(location);
            }
        }

        // Abstract before API 30.
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        // Enabling or disabling a provider changes nothing here; the registration stays as it is.
        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public void attachTo(Fragment fragment, Bundle savedState) {
        this.fragment = fragment;
        // Without saved state tracking starts off; updates wait for onResume even when it was on.
        trackingEnabled = savedState != null && savedState.getBoolean(TRACKING_ENABLED);
    }

    public void detach() {
        // Stops before the references are cleared; attachTo must run again before anything can
        // start updates.
        stopUpdates();
        fragment = null;
        consumer = null;
    }

    public void setLocationConsumer(LocationConsumer consumer) {
        this.consumer = consumer;
    }

    public void saveStateTo(Bundle outState) {
        // Saves only whether tracking is wanted, not whether updates were running.
        outState.putBoolean(TRACKING_ENABLED, trackingEnabled);
    }

    public void onPause() {
        resumed = false;
        // trackingEnabled is kept, so the next onResume restarts updates.
        stopUpdates();
    }

    public void onResume() {
        // Set first, because the permission result checks it before starting.
        resumed = true;
        if (trackingEnabled) {
            startUpdates();
        }
    }

    @Override
    public void setLocationTrackingEnabled(boolean enabled) {
        trackingEnabled = enabled;
        // Disabling always stops; enabling while paused only records the wish, and onResume then
        // starts.
        if (!enabled) {
            stopUpdates();
        } else if (resumed) {
            startUpdates();
        }
    }

    /**
     * @return true when the result answers this module's request
     */
    public boolean onRequestPermissionsResult(int requestCode, int[] grantResults) {
        if (requestCode != PERMISSION_REQUEST_CODE) {
            // The caller handles results for other codes.
            return false;
        }
        // Cleared on any matching answer so a later start may ask again.
        permissionRequested = false;
        // An empty array, as for a cancelled request, counts as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // If paused or switched off meanwhile, onResume or setLocationTrackingEnabled starts
            // updates later.
            if (trackingEnabled && resumed) {
                startUpdates();
            }
        } else {
            // refused: tracking stays off until the page asks again
            trackingEnabled = false;
        }
        return true;
    }

    private void startUpdates() {
        // For example, onResume followed by setLocationTrackingEnabled(true) registers the
        // listener only once.
        if (receivingUpdates) {
            return;
        }
        final Context context = fragment.getActivity();
        if (ContextCompat.checkSelfPermission(context, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            // asked once; the answer restarts this
            if (!permissionRequested) {
                permissionRequested = true;
                requestPermission();
            }
            // receivingUpdates stays false, so the next start checks the permission again.
            return;
        }
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final List<String> available = locationManager.getAllProviders();
        // With both providers present the consumer gets GPS and network fixes interleaved through
        // the same listener.
        for (String provider : PROVIDERS) {
            if (available.contains(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, listener);
            }
        }
        // Set even when neither provider exists; later starts then return early until stopUpdates
        // runs.
        receivingUpdates = true;
    }

    private void stopUpdates() {
        // A pause before any start, or while waiting for permission, does nothing here.
        if (receivingUpdates) {
            locationManager.removeUpdates(listener);
            receivingUpdates = false;
        }
    }

    private void requestPermission() {
        // Without a parent activity the fragment asks in the usual way.
        if (fragment.getActivity().getParent() == null) {
            fragment.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
            return;
        }
        // The delegate is global in ActivityCompat, so it is installed only around this one call,
        // and finally restores the previous one even if the request throws.
        final ActivityCompat.PermissionCompatDelegate previous = ActivityCompat.getPermissionCompatDelegate();
        ActivityCompat.setPermissionCompatDelegate(THROUGH_PARENT);
        try {
            fragment.requestPermissions(PERMISSIONS, PERMISSION_REQUEST_CODE);
        } finally {
            ActivityCompat.setPermissionCompatDelegate(previous);
        }
    }
}
