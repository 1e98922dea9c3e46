/*
 * Tests ContentService's configuration update checks against a local ContentServer. The server
 * serves the bundled config.json raised to version 2 with an extra News tab, and AppState points
 * at it. The first test turns on automatic checks in the store settings, expects a pending
 * configuration that becomes active on the next read, and then expects 'no update' and, with the
 * server stopped, a failure. The second test expects service creation to check only when the last
 * check is more than twelve hours old.
 */
package de.ixlavan.sophia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.StoreSettingsActivity;
import de.ixlavan.sophia.TestSupport;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.web.WebService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ConfigUpdateTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    /**
     * Kept in a field because the service holds only a weak reference; a local callback could be
     * collected before it answers.
     */
    private ContentService.OnConfigUpdateCompletedCallback callback; // the service keeps a weak reference only
    private String answer;

    @Before
    public void serveNewerConfiguration() throws Exception {
        // the shipped configuration as version 2, with a third tab
        JSONObject config = new JSONObject(new String(app.getAssets().open("config.json").readAllBytes()));
        // The assertions below expect three tabs once this one is added.
        config.put("version", 2).getJSONArray("tabs").put(new JSONObject(
                "{'type':'html','name':'News','htmlContent':'de.ixlavan.sophia.welcome','htmlFileName':'news.html'}"));
        Files.write(new File(folder.getRoot(), "config.json").toPath(), config.toString().getBytes());
        server = new ContentServer(folder.getRoot()).start();
        AppState.setServerURL(app, server.getBaseURL());
        // Bound through TestSupport so binds to WebService reach this instance.
        TestSupport.bind(app, WebService.class);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Clears the answer and waits until either callback sets it; returns "update true", "update
     * false" or "fail".
     */
    private String check(ContentService service) throws Exception {
        answer = null;
        callback = new ContentService.OnConfigUpdateCompletedCallback() {
            @Override
            public void onSuccess(boolean updateAvailable) {
                answer = "update " + updateAvailable;
            }

            @Override
            public void onFail() {
                answer = "fail";
            }
        };
        service.checkForConfigUpdates(callback);
        // Fails with "timed out" if neither callback fires within 10 s.
        TestSupport.waitFor(() -> answer != null);
        return answer;
    }

    @Test
    public void switchingTheCheckOnFindsTheNewerConfigurationForTheNextStart() throws Exception {
        AppState.setAutoCheckForUpdates(app, false);
        ContentService service = TestSupport.bind(app, ContentService.class);
        TestSupport.bind(app, InstallerService.class);
        // An empty TAB_CONTENTS list gives a settings screen without content rows, so the toggle
        // is the row to click.
        StoreSettingsActivity settings = Robolectric.buildActivity(StoreSettingsActivity.class, new Intent()
                .putExtra(StoreSettingsActivity.TAB_CONTENTS, new ArrayList<Bundle>())).setup().get();
        TestSupport.withText(settings.findViewById(R.id.content_container), "Check for updates automatically").performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A new configuration is available. It is used at the next start.", ShadowToast.getTextOfLatestToast());

        // the pending update becomes active once
        assertEquals(3, AppConfig.read(app, true).getTabConfigs().size());
        assertFalse(AppConfig.getPendingUpdateFile(app).exists());
        assertEquals(3, AppConfig.read(app, true).getTabConfigs().size());
        // The server still serves version 2, now the active one, so no update is reported.
        assertEquals("update false", check(service));

        server.stop();
        assertEquals("fail", check(service));
        service.onDestroy();
    }

    @Test
    public void checksWhenTwelveHoursHavePassedElseSchedules() throws Exception {
        long now = System.currentTimeMillis();
        // Eleven hours since the last check: creation binds nothing, so no check starts.
        AppState.setLastUpdateTimestamp(app, now - 11 * 3600_000L);
        ServiceController<ContentService> recent = Robolectric.buildService(ContentService.class).create();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        recent.destroy();

        // Thirteen hours ago: creation checks, writes the pending file and moves the timestamp to
        // at least now.
        AppState.setLastUpdateTimestamp(app, now - 13 * 3600_000L);
        ServiceController<ContentService> due = Robolectric.buildService(ContentService.class).create();
        TestSupport.waitFor(() -> AppConfig.getPendingUpdateFile(app).exists());
        assertTrue(AppState.getLastUpdateTimestamp(app) >= now);
        due.destroy();
    }
}
