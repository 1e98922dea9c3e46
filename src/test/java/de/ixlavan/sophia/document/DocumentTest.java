/*
 * Builds a document folder with TestSupport.makeDocument (a SQLite database of languages, tours,
 * exhibits, presentations and UI strings plus banner.png). It checks how ContentService and
 * Document expose it: version lookup, UI strings, filtered queries and relations between model
 * objects. DocumentInfo must read the metadata, tell documents from plain folders and flag a
 * format version 2 as obsolete.
 */
package de.ixlavan.sophia.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.TestSupport;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentRegistry;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.service.ContentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DocumentTest {

    private static final String ID = "de.ixlavan.sophia.museum";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * onServiceConnected is empty here, so the test uses only the base activity's access to the
     * document's strings.
     */
    public static class TestDocumentActivity extends SOPHiADocumentActivity {
        @Override
        public void onServiceConnected(ContentService service) {
        }
    }

    @Test
    public void installedDocumentOpensAndAnswers() throws Exception {
        AppState.setAutoCheckForUpdates(app, false);
        // Document version 3 with format version 1, in the content folder named after ID and
        // version.
        File dir = TestSupport.makeDocument(new File(app.getFilesDir(), "content/" + ID + "-3"), ID, 3, 1);
        ContentRegistry registry = new ContentRegistry(app);
        registry.updateContent(new DocumentIdentifier(ID, 3), ContentState.INSTALLED, dir.getPath(), null);
        // cleanup runs before the service is created, as in ContentServiceTest.
        registry.cleanup();
        ContentService service = TestSupport.bind(app, ContentService.class);

        // a lower version finds the installed newer one
        Document document = service.getDocument(new DocumentIdentifier(ID, 1));
        assertEquals(new DocumentIdentifier(ID, 3), document.getInfo().identifier);
        assertSame(document, service.getDocument(new DocumentIdentifier(ID, 3)));

        // the document's strings reach its screens
        Intent intent = new Intent(app, TestDocumentActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier(ID, 3).getBundle());
        TestDocumentActivity activity = Robolectric.buildActivity(TestDocumentActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns the uistring value for 'tour.title'.
        assertEquals("Tours", activity.getString("tour.title"));
        assertNull(document.getString("no.such.string"));
        assertEquals("MINI", document.getUIStrings().get("listItemSize"));

        // the tour selection lists the top-level tours only
        List<SACOContainer> tours = document.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
        assertEquals(1, tours.size());
        SACOContainer tour = tours.get(0);
        assertEquals("Main tour", tour.getDisplayName());
        assertEquals(2, document.find(SACOLanguage.class, null).size());

        // relations
        SACOExhibit exhibit = tour.getExhibits().get(0);
        assertEquals(2, exhibit.getPresentations().size());
        // The presentation's link back leads to exhibit 101, shown as 'Mona'.
        assertEquals("Mona", exhibit.getPresentations().get(0).getExhibit().getDisplayName());
        assertTrue(document.getPath(exhibit.getImage()).isFile());
        // Exhibit row 2 (102) has a NULL image id, so getImage gives null.
        assertNull(document.findFirst(SACOExhibit.class, "id", 2).getImage());
    }

    @Test
    public void infoReadsTheMetadata() throws Exception {
        File dir = TestSupport.makeDocument(new File(app.getFilesDir(), "doc"), ID, 4, 1);
        DocumentInfo info = DocumentInfo.readInfo(dir, null);
        assertEquals(new DocumentIdentifier(ID, 4), info.identifier);
        assertEquals("Museum " + ID, info.getDocumentName());
        // The file name is the folder's name, "doc".
        assertEquals("doc", info.getFileName());
        assertFalse(info.isObsolete);
        // A given id replaces the stored one while the version still comes from the metadata.
        assertEquals(new DocumentIdentifier("other", 4), DocumentInfo.readInfo(dir, "other").identifier);

        // Format version 2 still counts as a document but is obsolete.
        File old = TestSupport.makeDocument(new File(app.getFilesDir(), "old"), ID, 1, 2);
        assertTrue(DocumentInfo.isDocument(old));
        assertTrue(DocumentInfo.readInfo(old, null).isObsolete());

        // A folder without document.db is not a document.
        File plain = new File(app.getFilesDir(), "plain");
        plain.mkdirs();
        assertFalse(DocumentInfo.isDocument(plain));
    }
}
