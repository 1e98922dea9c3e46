package de.ixlavan.sophia.util;

import android.app.Activity;
import android.app.TabActivity;

/**
 * A TabActivity receives the permission results that its tabs asked for; this hands them on to
 * the current tab's activity.
 */
public final class TabActivityPermissionsWorkaround {

    private TabActivityPermissionsWorkaround() {
    }

    public static void handlePermissionResult(TabActivity tabActivity, int requestCode, String[] permissions, int[] grantResults) {
        final Activity current = tabActivity.getCurrentActivity();
        if (current != null) {
            current.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
