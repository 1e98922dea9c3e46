/*
 * Robolectric tests for HTML tabs, each an HTMLActivity whose parent is set by hand to the tab
 * host built in setUp, with ContentService and InstallerService bound first. The tab() helper
 * packs an AppConfig.TabContent into the launch intent. The installed() helper records an
 * installed version through the bound ContentService, and shown() reads which file URL the tab's
 * WebView loaded last. The connect() helper swaps the active network and broadcasts the change, so
 * the install test can watch downloads from a local ContentServer wait for the right network type.
 * The other tests check how the WebViewClient routes each link scheme, and that location fixes
 * become JavaScript calls until a history change stops them.
 */
package de.ixlavan.sophia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ContentServer;

/** HTML tabs (a child of the tab activity, built by hand), their links and location tracking. */
@RunWith(RobolectricTestRunner.class)
public class HtmlTabTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentService content;
    private SOPHiATabbedActivity tabs;

    @Before
    public void setUp() {
        // Set before the services are bound and the tab host is built, so the setting is already
        // in place when they start.
        AppState.setAutoCheckForUpdates(app, false);
        // Kept because installed() writes content states through this same bound service that the
        // tabs read from.
        content = TestSupport.bind(app, ContentService.class);
        TestSupport.bind(app, InstallerService.class);
        // Serves as the parent of every tab, and as the activity on which the location test finds
        // the permission request.
        tabs = Robolectric.buildActivity(SOPHiATabbedActivity.class).setup().get();
    }

    /**
     * The id is used as both the tab name and the content id, and the url "page.zip" is resolved
     * against AppState's server URL. The parent must be set before setup() so the lifecycle runs
     * with the tab host in place. The final idle() runs whatever the tab posted to the main looper
     * while starting.
     */
    private ActivityController<HTMLActivity> tab(String id, int version, boolean wwan, long size) {
        AppConfig.TabContent c = new AppConfig.TabContent();
        c.id = id;
        c.type = ContentIdentifier.TYPE_HTML;
        c.version = version;
        c.url = "page.zip";
        c.size = size;
        c.allowWWANDownload = wwan;
        ActivityController<HTMLActivity> tab = Robolectric.buildActivity(HTMLActivity.class,
                new Intent(app, HTMLActivity.class).putExtra(HTMLActivity.TAB_NAME, id)
                        .putExtra(HTMLActivity.HTML_TAB_CONTENT, c.createBundle())
                        .putExtra(HTMLActivity.HTML_FILE_NAME, "index.html"));
        shadowOf(tab.get()).setParent(tabs);
        tab.setup();
        idle();
        return tab;
    }

    /**
     * Uses a directory named after the version, so version 2 gives files/v2, and marks content
     * "page" of that version INSTALLED at that path. Only tabs created with id "page" pick this
     * content up.
     */
    private File installed(int version) {
        File dir = new File(app.getFilesDir(), "v" + version);
        dir.mkdirs();
        content.updateContentState(new ContentIdentifier(ContentIdentifier.TYPE_HTML, "page", version),
                ContentState.INSTALLED, dir.getPath(), null);
        return dir;
    }

    /**
     * Builds the file URI of index.html in the given directory, the same file name tab() passes as
     * HTML_FILE_NAME, so results compare directly with shown().
     */
    private static String page(File dir) {
        return Uri.fromFile(new File(dir, "index.html")).toString();
    }

    /**
     * Expects the WebView to be the root view of the first fragment. With no fragment, get(0)
     * throws.
     */
    private static WebView web(FragmentActivity a) {
        return (WebView) a.getSupportFragmentManager().getFragments().get(0).getView();
    }

    /**
     * Returns null until the WebView has loaded something, which the install test relies on while
     * waiting.
     */
    private static String shown(FragmentActivity a) {
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A negative type means offline and sets no active network, as connect(-1) does. Any other
     * type installs a CONNECTED NetworkInfo of that type. The broadcast plus idle() lets
     * registered receivers react before the method returns.
     */
    private void connect(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    @Test
    public void showsInstalledContentElseAnOlderVersionMeanwhile() throws Exception {
        File old = installed(1);
        // Version 2 is requested but only version 1 is installed, so the tab is expected to fall
        // back to the older directory.
        ActivityController<HTMLActivity> tab = tab("page", 2, false, 0);
        assertEquals(page(old), shown(tab.get()));
        assertFalse(web(tab.get()).getSettings().getAllowUniversalAccessFromFileURLs());

        File current = installed(2);
        // Version 2 appears only after pause/resume, so the displayed version is chosen again on
        // resume.
        tab.pause().resume();
        assertEquals(page(current), shown(tab.get()));

        // without tab content nothing is shown, on each resume as well
        ActivityController<HTMLActivity> none = Robolectric.buildActivity(HTMLActivity.class, new Intent(app, HTMLActivity.class));
        // The parent is set here as well, because this tab is built without tab() and so has no
        // tab content.
        shadowOf(none.get()).setParent(tabs);
        none.setup().pause().resume();
        assertTrue(none.get().getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void installsOnceConnectedOverWifiOrAnyConnectionWhenWwanIsAllowed() throws Exception {
        // A temporary directory serves as the server root, holding a zip with a single index.html
        // entry.
        File root = Files.createTempDirectory("server").toFile();
        File zip = new File(root, "page.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>installed</p>".getBytes());
        }
        ContentServer server = new ContentServer(root).start();
        try {
            AppState.setServerURL(app, server.getBaseURL());
            // Going offline before creating the tabs keeps either of them from downloading during
            // setup.
            connect(-1);
            // The size passed in is the zip's real length, matching what the server delivers.
            HTMLActivity wifiOnly = tab("a", 1, false, zip.length()).get();
            ActivityController<HTMLActivity> wwanTab = tab("b", 1, true, zip.length());
            HTMLActivity wwan = wwanTab.get();
            assertNull(shown(wifiOnly));
            // paused and resumed offline, it still waits for a connection
            wwanTab.pause().resume();

            // Over mobile data only tab "b" may download, because only it allows WWAN.
            connect(ConnectivityManager.TYPE_MOBILE);
            // Waiting is needed here because the download and install finish off the main thread.
            TestSupport.waitFor(() -> shown(wwan) != null);
            // Installed content lands in files/content/<id>-<version>, so content "b" at version 1
            // goes to content/b-1.
            assertEquals(page(new File(app.getFilesDir(), "content/b-1")), shown(wwan));
            assertNull(shown(wifiOnly));

            // Wi-Fi lets the WWAN-restricted tab "a" download as well.
            connect(ConnectivityManager.TYPE_WIFI);
            TestSupport.waitFor(() -> shown(wifiOnly) != null);
            assertTrue(new File(app.getFilesDir(), "content/a-1/index.html").exists());
            assertEquals(page(new File(app.getFilesDir(), "content/a-1")), shown(wifiOnly));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void linksOpenWhatTheyName() {
        HtmlContentActivity a = Robolectric.buildActivity(HtmlContentActivity.class,
                new Intent(app, HtmlContentActivity.class).putExtra(HtmlContentActivity.HTML_URI, "file:///p1.html")).setup().get();
        WebView w = web(a);
        // The activity's own link handler, taken from the shadow so links can be fed to it
        // directly.
        WebViewClient links = shadowOf(w).getWebViewClient();
        // Each pair holds a clicked URL and what should open: the plain URL for a view intent, or
        // the class name for an app screen. The "ext" prefix is stripped before the link is handed
        // on.
        String[][] cases = {
            {"exthttps://x.org/a", "https://x.org/a"}, {"exthttp://x.org/b", "http://x.org/b"},
            {"http://x.org/c", "http://x.org/c"}, // EXTERNAL, the default
            {"sophiascreen://settings", AdminAuthenticationActivity.class.getName()},
        };
        for (String[] c : cases) {
            // True means the WebView must not load the link itself.
            assertTrue(links.shouldOverrideUrlLoading(w, c[0]));
            Intent i = shadowOf(app).getNextStartedActivity();
            // An explicit intent is compared by target class, and an implicit one by its data URI.
            assertEquals(c[1], i.getComponent() == null ? i.getDataString() : i.getComponent().getClassName());
        }
        // A content link carries a document id and an exhibit id, here document "doc" and exhibit
        // "101", and becomes extras of an ExhibitActivity intent.
        assertTrue(links.shouldOverrideUrlLoading(w, "sophiacontent://doc/exhibit/101"));
        Intent exhibit = shadowOf(app).getNextStartedActivity();
        assertEquals(ExhibitActivity.class.getName(), exhibit.getComponent().getClassName());
        assertEquals("101", exhibit.getStringExtra(ExhibitActivity.EXHIBIT_IDENTIFIER));
        assertEquals("doc", new DocumentIdentifier(exhibit.getBundleExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER)).id);

        // OFF swallows the link: it is consumed and nothing is started.
        assertTrue(new HTMLFragment.LinkHandler(AppConfig.HTMLLinkBehaviour.OFF).shouldOverrideUrlLoading(w, "http://x.org"));
        assertNull(shadowOf(app).getNextStartedActivity());
        WebViewClient internal = new HTMLFragment.LinkHandler(AppConfig.HTMLLinkBehaviour.INTERNAL);
        // INTERNAL lets the WebView load web links itself, yet still hands non-web schemes such as
        // tel: on to another app.
        assertFalse(internal.shouldOverrideUrlLoading(w, "http://x.org"));
        assertTrue(internal.shouldOverrideUrlLoading(w, "tel:123"));
        assertEquals("tel:123", shadowOf(app).getNextStartedActivity().getDataString());

        // With two history entries, the first back press steps back inside the WebView and the
        // second finishes the activity.
        shadowOf(w).pushEntryToHistory("file:///p1.html");
        shadowOf(w).pushEntryToHistory("file:///p2.html");
        a.onBackPressed();
        assertEquals("file:///p1.html", w.getUrl());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void locationFixesReachThePageUntilThePageChanges() throws Exception {
        installed(1);
        HTMLActivity a = tab("page", 1, false, 0).get();
        WebView w = web(a);
        WebViewClient links = shadowOf(w).getWebViewClient();
        // This link asks for location monitoring, and the permission request goes through the
        // parent tab host.
        assertTrue(links.shouldOverrideUrlLoading(w, "sophiasettings://startLocationMonitoring"));
        ShadowActivity.PermissionsRequest asked = shadowOf(tabs).getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // as TabActivityPermissionsWorkaround hands it on to the current tab
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});

        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setAccuracy(5);
        // The fix must be delivered as a call to the page's onLocationChanged with latitude,
        // longitude and accuracy, the float accuracy 5 printing as 5.0.
        locations.simulateLocation(fix);
        idle();
        assertEquals("onLocationChanged(52.5, 13.25, 5.0)", shadowOf(w).getLastEvaluatedJavascript());

        // A history change means the page changed, so every location listener must be removed.
        links.shouldOverrideUrlLoading(w, "sa://historyChanged");
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }
}
