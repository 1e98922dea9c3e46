/*
 * Runs a silent content upgrade from end to end. A zip holding index.html and img/a.txt is written
 * to a temporary folder and served by ContentServer, and the app's server URL is pointed at it
 * before ContentService is bound. InstallerService.upgradeSilently then gets a TabContent that
 * names the zip at version 2, and each state it reports is collected. The test checks the exact
 * state sequence, the unpacked files, the registration in ContentService, and that no downloaded
 * zip is left in the cache.
 */
package de.ixlavan.sophia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import de.ixlavan.sophia.TestSupport;
import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.Installer.InstallerState;
import de.ixlavan.sophia.util.ResourceUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubs.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class InstallerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void upgradeSilentlyDownloadsUnpacksAndRegisters() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File root = tmp.newFolder();
        File zip = new File(root, "guide.zip");
        // The nested entry img/a.txt checks that folders inside the package are recreated on
        // unpacking.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("index.html"));
            out.write("<p>Welcome</p>".getBytes());
            out.putNextEntry(new ZipEntry("img/a.txt"));
            out.write("A".getBytes());
        }
        ContentServer server = new ContentServer(root).start();
        AppState.setServerURL(app, server.getBaseURL());
        AppState.setAutoCheckForUpdates(app, false);
        ContentService contentService = TestSupport.bind(app, ContentService.class);
        AppConfig.TabContent content = new AppConfig.TabContent();
        content.id = "guide";
        content.type = ContentIdentifier.TYPE_HTML;
        content.url = "guide.zip";
        content.version = 2;
        content.size = zip.length();
        // The listener may be called off the test thread while waitFor polls the list, so a
        // concurrent list is used.
        List<InstallerState> states = new CopyOnWriteArrayList<>();

        Robolectric.setupService(InstallerService.class).upgradeSilently(content, (installer, state) -> states.add(state));
        // Waiting for either end state lets a failed install end the wait too, and the assertion
        // below then shows the whole sequence.
        TestSupport.waitFor(() -> states.contains(InstallerState.COMPLETE) || states.contains(InstallerState.FAILED));
        server.stop();

        assertEquals(Arrays.asList(InstallerState.DOWNLOADING, InstallerState.DEPLOYING, InstallerState.COMPLETE), states);
        // The install folder is the content id joined to its version, so "guide" and 2 give
        // content/guide-2 under the files dir.
        File target = new File(app.getFilesDir(), "content/guide-2");
        assertEquals("<p>Welcome</p>", ResourceUtil.readTextFile(new File(target, "index.html")));
        assertEquals("A", ResourceUtil.readTextFile(new File(target, "img/a.txt")));
        assertEquals(ContentState.INSTALLED, contentService.getContentState(content.getContentIdentifier()));
        assertEquals(target.getPath(), contentService.getContentPath(content.getContentIdentifier()));
        // The downloaded package is named the same way plus .zip, and it must be gone from the
        // cache once deployed.
        assertFalse(new File(app.getCacheDir(), "guide-2.zip").exists());
    }
}
