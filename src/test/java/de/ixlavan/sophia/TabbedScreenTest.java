/*
 * Runs the tabbed screen under Robolectric. Each test writes a configuration into the app's files
 * folder, binds the content and installer services, starts the launcher activity, and builds the
 * tabbed activity from the intent the launcher starts. The first test marks content as installed
 * through the content service. It then turns on Wi-Fi and checks tab visibility and the update
 * toast. Next it opens the store settings and installs the News update from a local content
 * server. Last, it checks the title shown in the navigation bar and back navigation through the
 * tab history. The second test covers a single tab and a broken tab entry.
 */
package de.ixlavan.sophia;

import static de.ixlavan.sophia.TestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class TabbedScreenTest {

    /**
     * Holds n.zip, which the content server later serves from this folder's root.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start, so install works only after start has run.
     */
    private ContentService service;
    /**
     * Goes into the News entry's 'size' when start writes the configuration, so it must be set
     * before start; it stays zero unless a test sets it.
     */
    private long newsSize;

    // written as the active configuration; the launcher opens the tabbed screen with it
    private ActivityController<SOPHiATabbedActivity> start(String tabs) throws Exception {
        // Five contents are declared and Legal is marked hidden; the caller's tab entries are
        // inserted into the 'tabs' array as given.
        Files.write(new File(app.getFilesDir(), "config.json").toPath(), ("{'version':1,'contents':["
                + "{'name':'Tour','id':'t','type':'DOCUMENT','version':1,'url':'t.zip'},"
                + "{'name':'News','id':'n','type':'HTML','version':2,'url':'n.zip','size':" + newsSize + "},"
                + "{'name':'Map','id':'m','type':'HTML','version':1,'url':'m.zip'},"
                + "{'name':'Home','id':'h','type':'HTML','version':1,'url':'h.zip'},"
                + "{'name':'Legal','id':'l','type':'HTML','version':1,'url':'l.zip','hidden':true}],"
                + "'tabs':[" + tabs + "]}").getBytes());
        // The service is created with automatic checks off; ConfigUpdateTest shows that creating
        // the service can otherwise start a check.
        AppState.setAutoCheckForUpdates(app, false);
        // Both services are bound before any activity starts, so the activities' bindService calls
        // reach these instances.
        service = TestSupport.bind(app, ContentService.class);
        TestSupport.bind(app, InstallerService.class);
        // The tabbed activity receives exactly the intent the launcher starts, extras included.
        Intent next = shadowOf(Robolectric.buildActivity(SOPHiAndroidActivity.class).setup().get()).getNextStartedActivity();
        return Robolectric.buildActivity(SOPHiATabbedActivity.class, next).setup();
    }

    /**
     * Marks the content installed at the files folder; the test writes no content files there for
     * these identifiers.
     */
    private void install(ContentIdentifier identifier) {
        service.updateContentState(identifier, ContentState.INSTALLED, app.getFilesDir().getPath(), null);
    }

    @Test
    public void showsConfiguredTabsAndStoreSettings() throws Exception {
        File root = folder.getRoot();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(root, "n.zip")))) {
            zip.putNextEntry(new ZipEntry("index.html"));
            zip.write("News".getBytes());
        }
        newsSize = new File(root, "n.zip").length();
        // Three tabs: Home and News show HTML contents h and n, and Keys shows document t with
        // KEYPAD access.
        ActivityController<SOPHiATabbedActivity> controller = start(
                "{'type':'html','name':'Home','title':'Welcome','htmlContent':'h','htmlFileName':'index.html'},"
                + "{'type':'html','name':'News','title':'Latest','htmlContent':'n','htmlFileName':'index.html'},"
                + "{'type':'document','name':'Keys','document':'t','accessMode':'KEYPAD'}");
        // News 1 installed while the configuration asks for News 2: an update is available
        install(new ContentIdentifier("HTML", "h", 1));
        // News version 1 is installed while the configuration asks for version 2.
        install(new ContentIdentifier("HTML", "n", 1));
        // The pause and resume lets the activity pick up the new states before the checks.
        controller.pause().resume();
        SOPHiATabbedActivity tabs = controller.get();
        ShadowTabHost host = shadowOf(tabs.getTabHost());
        // endsWith allows other texts to come before the tab labels.
        assertTrue(texts(tabs.getTabHost()).endsWith("Home|News|Keys"));
        View keypadTab = shadowOf(host.getSpecByTag("Keys")).getIndicatorAsView();
        // The Keys tab stays hidden while its document t is not installed; it becomes visible once
        // t is installed below.
        assertEquals(View.GONE, keypadTab.getVisibility());
        assertNull(ShadowToast.getTextOfLatestToast()); // no Wi-Fi

        install(new DocumentIdentifier("t", 1));
        // Connected Wi-Fi through the shadow ConnectivityManager; the update toast appears only
        // after this.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.pause().resume();
        assertEquals(View.VISIBLE, keypadTab.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("There are content updates"));

        // The right button starts the store settings; its intent is taken from the shadow and
        // built here.
        tabs.getNavigationBar().getRightButton().performClick();
        StoreSettingsActivity settings = Robolectric.buildActivity(StoreSettingsActivity.class,
                shadowOf(tabs).getNextStartedActivity()).setup().get();
        View list = settings.findViewById(R.id.content_container);
        // Rows are sorted by name after the toggle row; hidden Legal is absent, and Map was never
        // installed.
        assertEquals("Check for updates automatically|Home: installed|Map: not installed|News: update available|Tour: installed",
                texts(list));
        // a tap installs the update from the server
        ContentServer server = new ContentServer(root).start();
        AppState.setServerURL(app, server.getBaseURL());
        TestSupport.withText(list, "News: update available").performClick();
        // The install runs off the main thread; waitFor keeps idling the main looper until the row
        // changes or 10 s pass.
        TestSupport.waitFor(() -> texts(list).contains("News: installed"));
        server.stop();

        // Robolectric starts no tab content: the first tab's activity, which sets the title
        ActivityController<HTMLActivity> home = Robolectric.buildActivity(HTMLActivity.class,
                shadowOf(host.getSpecByTag("Home")).getContentAsIntent());
        shadowOf(home.get()).setParent(tabs);
        home.setup();
        assertTrue(texts(tabs.getNavigationBar()).contains("Welcome"));

        // Visits tabs 0, then 2, then 1. Back returns to 2, then to 0, and a third back finishes
        // the activity.
        tabs.getTabHost().setCurrentTab(2);
        tabs.getTabHost().setCurrentTab(1);
        tabs.onBackPressed();
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        tabs.onBackPressed();
        assertEquals(0, tabs.getTabHost().getCurrentTab());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void oneTabHidesTheTabBarAndBrokenConfigurationShowsNone() throws Exception {
        // A single configured tab leaves the tab widget GONE.
        assertEquals(View.GONE, start("{'type':'html','name':'Home','title':'Welcome','htmlContent':'h','htmlFileName':'index.html'}")
                .get().getTabWidget().getVisibility());
        // The Home entry lacks title, htmlContent and htmlFileName, so no tab is created and the
        // activity finishes.
        SOPHiATabbedActivity broken = start("{'type':'html','name':'Home'}").get();
        assertNull(shadowOf(broken.getTabHost()).getSpecByTag("Home"));
        assertTrue(broken.isFinishing());
    }
}
