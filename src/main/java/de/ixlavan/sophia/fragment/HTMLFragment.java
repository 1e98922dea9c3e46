/*
 * Hosts a WebView that shows either inline HTML text or a URI taken from the arguments.
 * LinkHandler routes the page's link clicks according to a link behaviour that is also read from
 * the arguments. It catches custom schemes to open external URLs or content items, to start the
 * admin screen, or to switch location tracking. It also reports changes in back-navigation to an
 * activity that implements HistoryChangedListener. The LocationModule is created in onCreate and
 * must exist before onCreateView, which wires it to the link handler and to a
 * JavascriptLocationConsumer on the web view. Pause, resume, saved state and permission results
 * are passed on to it.
 */
package de.ixlavan.sophia.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixlavan.sophia.AdminAuthenticationActivity;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.util.location.JavascriptLocationConsumer;
import de.ixlavan.sophia.util.location.LocationModule;
import de.ixlavan.sophia.util.location.LocationSource;

import java.lang.reflect.Method;

import timber.log.Timber;

public class HTMLFragment extends Fragment {
    private static final String LOG_TAG = "HTMLFragment";

    public static final String HTML_URI = "HTMLFragment.htmlURI";
    public static final String HTML_TEXT = "HTMLFragment.htmlText";
    /**
     * Arguments key for the name of an AppConfig.HTMLLinkBehaviour constant; a missing or unknown
     * name falls back to EXTERNAL through getLinkBehaviour.
     */
    public static final String HTML_LINK_BEHAVIOUR = "HTMLFragment.htmlLinkHandling";

    private WebView webView;
    private LinkHandler linkHandler;
    private LocationModule locationModule;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationModule = new LocationModule();
        locationModule.attachTo(this, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        locationModule.detach();
        locationModule = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The module returns whether it handled the request code; only results it did not handle
        // go to the default handling.
        if (!locationModule.onRequestPermissionsResult(requestCode, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(getActivity());
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(true);
            Bundle arguments = getArguments();
        AppConfig.HTMLLinkBehaviour behaviour;
        // Without any arguments, links default to EXTERNAL behaviour.
        if (arguments != null) {
            behaviour = getLinkBehaviour(arguments.getString(HTML_LINK_BEHAVIOUR));
        } else {
            behaviour = AppConfig.HTMLLinkBehaviour.EXTERNAL;
        }
        linkHandler = new LinkHandler(behaviour);
        // The handler gets the module so that pages can turn location tracking on or off through
        // the settings scheme.
        linkHandler.setLocationTracker(locationModule);
        locationModule.setLocationConsumer(new JavascriptLocationConsumer(webView));
        if (getActivity() instanceof HistoryChangedListener) {
            linkHandler.setHistoryChangedListener((HistoryChangedListener) getActivity());
        }
        webView.setWebViewClient(linkHandler);
        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setGeolocationEnabled(true);

        // On API 16 and later, setAllowUniversalAccessFromFileURLs(false) is invoked reflectively,
        // so JavaScript on file URLs gets no access to content from other origins; any failure is
        // only logged and the view is still returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                Method allowUniversalAccessFromFileUrls = webSettings.getClass().getMethod("setAllowUniversalAccessFromFileURLs", Boolean.TYPE);
                allowUniversalAccessFromFileUrls.invoke(webSettings, false);
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Failed to configure access to local file URLs", ex);
            }
        }
        // Restoring saved state brings back the previous history and page, so the arguments are
        // loaded only on first creation.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            initFromArguments();
        }

        return webView;
    }

    /**
     * Requires webView and linkHandler, so it only works after onCreateView. Text wins over the
     * URI when both keys are present. The cache is cleared and the link behaviour re-read only
     * when at least one of the two keys exists.
     */
    public void initFromArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(HTML_URI) || arguments.containsKey(HTML_TEXT)) {
                webView.clearCache(true);
                String html = arguments.getString(HTML_TEXT);
                if (html != null) {
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                } else {
                    String uri = arguments.getString(HTML_URI);
                    if (uri != null) {
                        webView.loadUrl(uri);
                    }
                }
                linkHandler.linkBehaviour = getLinkBehaviour(getArguments().getString(HTML_LINK_BEHAVIOUR));
            }
        }
    }


    /**
     * Loads raw HTML with no base URL; null is ignored, and the view must already exist.
     */
    public void setHtmlText(String html) {
        if (html != null) {
            webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
        }
    }

    /**
     * Returns false when there is no history, so the caller can handle the back press itself;
     * otherwise it goes one page back and returns true.
     */
    public boolean navigateBack() {
        boolean canGoBack = webView.canGoBack();
        if (canGoBack) {
            webView.goBack();
        }
        return canGoBack;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The web view's history and the location module's state go into the same bundle that
        // onCreate and onCreateView read back.
        webView.saveState(outState);
        locationModule.saveStateTo(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        locationModule.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        locationModule.onResume();
    }

    /**
     * Enum.valueOf is case-sensitive and throws IllegalArgumentException for unknown names, which
     * the RuntimeException catch turns into EXTERNAL. For example, "INTERNAL" maps to INTERNAL,
     * while "internal" or null map to EXTERNAL.
     */
    private static AppConfig.HTMLLinkBehaviour getLinkBehaviour(String htmlLinkBehaviourName) {
        AppConfig.HTMLLinkBehaviour linkBehaviour;
        if (htmlLinkBehaviourName != null) {
            try {
                linkBehaviour = AppConfig.HTMLLinkBehaviour.valueOf(htmlLinkBehaviourName);
            } catch (RuntimeException e) {
                linkBehaviour = AppConfig.HTMLLinkBehaviour.EXTERNAL;
            }
        } else {
            linkBehaviour = AppConfig.HTMLLinkBehaviour.EXTERNAL;
        }
        return linkBehaviour;
    }

    @SuppressLint("DefaultLocale")
    public static class LinkHandler extends WebViewClient {
        private final static String SCHEMA_SETTINGS = "sophiasettings://";
        private static final String SCHEMA_SCREEN = "sophiascreen://";
        private static final String SCHEME_HTTP = "http://";
        private static final String SCHEME_HTTPS = "https://";
        private static final String SCHEME_EXTERNAL_HTTP = "exthttp://";
        private static final String SCHEME_EXTERNAL_HTTPS = "exthttps://";
        private static final String SCHEME_SOPHIA_ACTION = "sa://";
        private static final String SCHEMA_CONTENT = "sophiacontent://";
        private static final String HISTORY_CHANGED = "historyChanged";
        private static final String SETTING_ENABLE_LOCATION = "startLocationMonitoring";
        private static final String SETTING_DISABLE_LOCATION = "stopLocationMonitoring";

        protected AppConfig.HTMLLinkBehaviour linkBehaviour;
        /**
         * The last canGoBack value reported to the listener. It starts false, so the first report
         * happens only once history exists.
         */
        private boolean couldPreviouslyGoBack;
        private HistoryChangedListener historyChangedListener;
        private LocationSource tracker;

        public LinkHandler(AppConfig.HTMLLinkBehaviour linkBehaviour) {
            this.linkBehaviour = linkBehaviour;
        }

        public void setLocationTracker(@Nullable LocationSource tracker) {
            this.tracker = tracker;
        }

        /**
         * Returns true, meaning the web view does not load the URL, for every URL except ordinary
         * links under INTERNAL behaviour. Prefixes are tested in the order shown, and each handler
         * gets the URL with its scheme stripped or replaced.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean result = true;
            if (url.startsWith(SCHEME_SOPHIA_ACTION)) {
                String saCMD = url.replaceFirst(SCHEME_SOPHIA_ACTION, "");
                if (HISTORY_CHANGED.equals(saCMD)) {
                    onHistoryChanged(view);
                }
            } else if (url.startsWith(SCHEME_EXTERNAL_HTTP)) {
                openExternalUrl(view, url.replaceFirst(SCHEME_EXTERNAL_HTTP, SCHEME_HTTP));
            } else if (url.startsWith(SCHEME_EXTERNAL_HTTPS)) {
                openExternalUrl(view, url.replaceFirst(SCHEME_EXTERNAL_HTTPS, SCHEME_HTTPS));
            } else if (url.startsWith(SCHEMA_CONTENT)) {
                openContentUrl(view, url.replaceFirst(SCHEMA_CONTENT, ""));
            } else if (url.startsWith(SCHEMA_SCREEN)) {
                // Only "settings" is known, and it starts AdminAuthenticationActivity; other
                // screen names are logged and consumed.
                String screenName = url.replaceFirst(SCHEMA_SCREEN, "");
                switch (screenName) {
                    case "settings":
                        Context context = view.getContext();
                        Intent intent = new Intent(context, AdminAuthenticationActivity.class);
                        context.startActivity(intent);
                        break;
                    default:
                        Timber.w("Unsupported screen name: %s", screenName);
                }
            } else if (url.startsWith(SCHEMA_SETTINGS)) {
                // Turns location tracking on or off when a tracker is set; unknown setting names
                // are silently consumed.
                String settingName = url.replaceFirst(SCHEMA_SETTINGS, "");
                switch (settingName) {
                    case SETTING_ENABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(true);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                    case SETTING_DISABLE_LOCATION:
                        if (tracker != null) {
                            tracker.setLocationTrackingEnabled(false);
                        } else {
                            Timber.e("Location tracker is not configured.");
                        }
                        break;
                }
            } else {
                // OFF swallows the click. INTERNAL loads the link in the web view, except mailto:,
                // tel: and geo:0,0?q= links, which are matched case-insensitively and opened
                // outside. EXTERNAL, and any other value, opens every link outside.
                switch (linkBehaviour) {
                    case OFF:
                        break;
                    case INTERNAL:
                        String urlLC = url.toLowerCase();
                        if (urlLC.startsWith("mailto:") || urlLC.startsWith("tel:") || urlLC.startsWith("geo:0,0?q=")) {
                            openExternalUrl(view, url);
                        } else {
                            result = false;
                        }
                        break;

                    default:
                        openExternalUrl(view, url);
                }
            }
            return result;
        }

        /**
         * Expects exactly three slash-separated parts after the scheme. For example, "doc/x/item"
         * splits into ["doc", "x", "item"]: "doc" builds the DocumentIdentifier with 0, "x" is
         * ignored and "item" is the content item. "doc/item" has two parts and is only logged.
         */
        private void openContentUrl(WebView view, String url) {
            String[] urlParts = TextUtils.split(url, "/");
            if (urlParts.length != 3) {
                Timber.e("Failed to resolve content path: %s", url);
            } else {
                RoutingUtils.displayContentItem(view.getContext(), new DocumentIdentifier(urlParts[0], 0), urlParts[2]);
            }
        }

        private void openExternalUrl(View view, String url) {
            // Hands the URL to whatever activity handles ACTION_VIEW for it.
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            onHistoryChanged(view);
        }

        /**
         * Does nothing at all without a listener. Otherwise it reports only changes: the first
         * page gives false, which equals the initial value, so nothing is sent. A second page
         * gives true and is reported, and going back to the first page reports false. It also
         * switches location tracking off on every history event.
         */
        private void onHistoryChanged(WebView view) {
            if (historyChangedListener != null) {
                boolean canGoBack = view.canGoBack();
                if (canGoBack != couldPreviouslyGoBack) {
                    historyChangedListener.onHistoryChanged(canGoBack);
                    couldPreviouslyGoBack = canGoBack;
                }
                if (tracker != null) {
                    tracker.setLocationTrackingEnabled(false);
                }
            }
        }

        public void setHistoryChangedListener(HistoryChangedListener listener) {
            this.historyChangedListener = listener;
        }
    }

    public interface HistoryChangedListener {
        void onHistoryChanged(boolean canGoBack);
    }
}
