package de.ixlavan.sophia.util.location;

import android.location.Location;
import android.webkit.WebView;

/**
 * Hands each fix to the page's script as a call of its global function
 * {@code onLocationChanged(latitude, longitude, accuracy)}: degrees, degrees and metres.
 */
public class JavascriptLocationConsumer implements LocationConsumer {
    private final WebView webView;

    public JavascriptLocationConsumer(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void onLocationChanged(Location location) {
        webView.evaluateJavascript("onLocationChanged(" + location.getLatitude() + ", "
                + location.getLongitude() + ", " + location.getAccuracy() + ")", null);
    }
}
