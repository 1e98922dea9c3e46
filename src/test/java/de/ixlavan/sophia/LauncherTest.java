/*
 * Robolectric tests of the launcher activity, which must finish at once after starting the next
 * screen. The start() helper binds ContentService, launches it and returns the class it started.
 * The routing test shows that museum mode alone still opens the tabs, and only museum mode with a
 * config.json and documents opens the document selection. The crash test runs a thread that throws
 * and expects the message in a log file.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.service.ContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call consumes the next started intent, so calls must match launches one to one.
     */
    private String start() {
        TestSupport.bind(app, ContentService.class);
        SOPHiAndroidActivity launcher = Robolectric.buildActivity(SOPHiAndroidActivity.class).setup().get();
        assertTrue(launcher.isFinishing());
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void opensTheTabsOrInMuseumModeTheDocumentSelection() throws Exception {
        AppState.setAutoCheckForUpdates(app, false);
        assertEquals(SOPHiATabbedActivity.class.getName(), start());

        // museum mode without the museum's configuration, then with it but no documents
        AppState.setMuseumMode(app, true);
        File documents = AppConfig.getExternalDocumentsDir(app);
        TestSupport.makeDocument(new File(documents, "a"), "de.ixlavan.sophia.a", 1, 1);
        assertEquals(SOPHiATabbedActivity.class.getName(), start());
        // An empty JSON object is enough as the museum configuration for this routing check.
        Files.write(new File(app.getExternalFilesDir(null), "config.json").toPath(), "{}".getBytes());
        TestSupport.makeDocument(new File(documents, "b"), "de.ixlavan.sophia.b", 1, 1);
        assertEquals(DocumentSelection.class.getName(), start());
    }

    @Test
    public void aCrashLeavesItsStackTraceInTheLogFolder() throws Exception {
        // The exception is left uncaught, so it reaches the default uncaught-exception handler of
        // this JVM.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("crashed on purpose");
        });
        thread.start();
        thread.join();
        File[] logs = new File(app.getExternalFilesDir(null), "log").listFiles();
        // one file for each application created in this JVM so far: each one chains to the one before
        assertTrue(logs.length > 0);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("crashed on purpose"));
    }
}
