/*
 * Tests ContentService's upkeep of its registry. createService registers several versions of one
 * document in a ContentRegistry, runs cleanup and then creates the service. Creation makes the
 * registry match the disk and takes over folders in external storage that hold a
 * content.identifier file. The tests check the resulting states, the version matching rule, when
 * an update is needed, and that removal spares a folder another entry still points to.
 */
package de.ixlavan.sophia.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentRegistry;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {

    private static final String ID = "de.ixlavan.sophia.museum";

    private final Application app = RuntimeEnvironment.getApplication();
    private File contentDir;

    @Before
    public void setUp() {
        AppState.setAutoCheckForUpdates(app, false);
        // Each version's folder lives here as ID-version, next to the package-5.zip leftover.
        contentDir = new File(app.getFilesDir(), "content");
    }

    private static DocumentIdentifier doc(int version) {
        return new DocumentIdentifier(ID, version);
    }

    // Registers versions 3, 4, 7, 9 and 6 installed (the folder of 6 is missing) and 5 deploying
    // with a leftover package.
    private File register(ContentRegistry registry, int version, ContentState state, String data) {
        // Version 6's folder is not created, so its entry points at a missing folder.
        File dir = new File(contentDir, ID + "-" + version);
        if (version != 6) {
            dir.mkdirs();
        }
        registry.updateContent(doc(version), state, dir.getPath(), data);
        return dir;
    }

    /**
     * Registers 3, 4, 6, 7 and 9 as installed, and 5 as deploying with the leftover zip's path as
     * its data. The service is created only after cleanup.
     */
    private ContentService createService() throws Exception {
        ContentRegistry registry = new ContentRegistry(app);
        for (int version : new int[]{3, 4, 6, 7, 9}) {
            register(registry, version, ContentState.INSTALLED, null);
        }
        File leftover = new File(contentDir, "package-5.zip");
        leftover.createNewFile();
        register(registry, 5, ContentState.DEPLOYING, leftover.getPath());
        registry.cleanup();
        return Robolectric.setupService(ContentService.class);
    }

    /**
     * Writes "id:version" into content.identifier in a folder under external files SOPHiA/name.
     */
    private File unmanaged(String name, String identifier) throws Exception {
        File dir = new File(app.getExternalFilesDir(null), "SOPHiA/" + name);
        dir.mkdirs();
        Files.write(new File(dir, "content.identifier").toPath(), identifier.getBytes());
        return dir;
    }

    @Test
    public void creationKeepsTheRegistryTrue() throws Exception {
        // The first folder is expected to become installed HTML content at its own path; the
        // second stays unavailable.
        File own = unmanaged("own", "de.ixlavan.sophia.guide:2");
        unmanaged("other", "com.example.guide:1");

        ContentService service = createService();

        assertEquals(ContentState.INSTALLED, service.getContentState(doc(3)));
        // Installed, but its folder is missing, so it becomes unavailable.
        assertEquals(ContentState.UNAVAILABLE, service.getContentState(doc(6)));
        // the deploying one lost its leftover and kept its path
        assertEquals(ContentState.AVAILABLE, service.getContentState(doc(5)));
        assertFalse(new File(contentDir, "package-5.zip").exists());
        assertEquals(new File(contentDir, ID + "-5").getPath(), service.getContentPath(doc(5)));
        assertNull(new ContentRegistry(app).getContentData(doc(5)));
        // Versions 3, 4, 7 and 9 remain installed; 6 is unavailable and 5 is available.
        assertEquals(4, service.getInstalledContentVersions(ID).length);

        ContentIdentifier guide = new ContentIdentifier("HTML", "de.ixlavan.sophia.guide", 2);
        assertEquals(ContentState.INSTALLED, service.getContentState(guide));
        assertEquals(own.getAbsolutePath(), service.getContentPath(guide));
        assertEquals(ContentState.UNAVAILABLE, service.getContentState(new ContentIdentifier("HTML", "com.example.guide", 1)));

        // the migration runs once only
        unmanaged("later", "de.ixlavan.sophia.later:1");
        // Created after the service, so this folder is not taken over; the takeover ran only at
        // creation.
        service.updateAvailableDocuments();
        assertEquals(ContentState.UNAVAILABLE, service.getContentState(new ContentIdentifier("HTML", "de.ixlavan.sophia.later", 1)));
    }

    @Test
    public void bestMatchUpdatesAndRemoval() throws Exception {
        ContentService service = createService();
        // an exact version, else the newest above, else the newest below
        assertEquals(doc(4), service.findBestMatch(doc(4)));
        // 5 is not installed, and the installed versions above it are 7 and 9, so the newest
        // above, 9, wins.
        assertEquals(doc(9), service.findBestMatch(doc(5)));
        assertNull(service.findBestMatch(new DocumentIdentifier("de.ixlavan.sophia.none", 1)));

        // only when nothing of the id is newer
        assertTrue(service.needsUpdate(doc(10)));
        assertFalse(service.needsUpdate(doc(8)));
        assertFalse(service.needsUpdate(doc(4)));
        assertFalse(service.needsUpdate(new DocumentIdentifier("de.ixlavan.sophia.none", 1)));

        service.removeContent(doc(7));
        service.removeContent(doc(9));
        assertFalse(new File(contentDir, ID + "-9").exists());
        // With 7 and 9 removed nothing is above 5, so the newest below, 4, is chosen.
        assertEquals(doc(4), service.findBestMatch(doc(5)));

        // a path another entry shares stays on disk
        File dir3 = new File(contentDir, ID + "-3");
        // A second identifier registered at version 3's folder keeps that folder on disk when
        // version 3 is removed.
        service.updateContentState(new DocumentIdentifier("de.ixlavan.sophia.alias", 1), ContentState.INSTALLED, dir3.getPath(), null);
        service.removeContent(doc(3));
        assertTrue(dir3.exists());
        assertEquals(ContentState.UNAVAILABLE, service.getContentState(doc(3)));
    }
}
