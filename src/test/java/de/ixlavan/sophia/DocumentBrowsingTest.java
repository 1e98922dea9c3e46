/*
 * Robolectric tests of the document flow: launcher to language choice to document screen,
 * selectDocument routing, tour and exhibit browsing with keypad lookup, the HTML placeholder page,
 * and the restart when a document is missing. museum() prepares the config, the document "a" and
 * the bound service. next() checks the next started activity, and open() builds one and drains the
 * main looper. rows() and title() read the resulting screens.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.model.SACOEntity;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Opening a document, choosing its language, browsing tours and exhibits. */
@RunWith(RobolectricTestRunner.class)
public class DocumentBrowsingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Used to refresh the available documents and to record content state.
     */
    private ContentService service;

    /** Museum mode with the two-language document "a" among the external documents. */
    private void museum() throws Exception {
        AppState.setAutoCheckForUpdates(app, false);
        AppState.setMuseumMode(app, true);
        // Minimal config: version 1, no contents and no tabs.
        try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "config.json"))) {
            w.write("{\"version\":1,\"contents\":[],\"tabs\":[]}");
        }
        TestSupport.makeDocument(new File(AppConfig.getExternalDocumentsDir(app), "a"), "a", 1, 1);
        // Bound last, after the config and the document files exist.
        service = TestSupport.bind(app, ContentService.class);
    }

    private DocumentInfo info(String id) {
        // Read from disk on every call, so it reflects the current files.
        return DocumentInfo.readInfo(new File(AppConfig.getExternalDocumentsDir(app), id), null);
    }

    private Intent next(Class<?> type) {
        // Consumes the intent, so successive calls check started activities in order; if none was
        // started it is null and the next line throws.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Runs work posted to the main looper during setup before the test inspects the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The first list of rows on the screen. */
    private static ListView rows(View view) {
        // Depth-first search; only nested lists must be shown, so hidden lists are skipped in
        // favour of later siblings.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = rows(((ViewGroup) view).getChildAt(i));
            if (found != null && found.isShown()) {
                return found;
            }
        }
        return null;
    }

    private static String row(ListView list, int position) {
        // Every list checked here holds SACOEntity items: languages, tours, exhibits or
        // presentations.
        return ((SACOEntity) list.getAdapter().getItem(position)).getDisplayName();
    }

    private static String title(Activity activity) {
        NavigationBar bar = activity.findViewById(R.id.navigation_bar);
        // Child 1 of the bar is the text block and its child 0 the title; replacing a button keeps
        // its position, so these indices hold.
        return ((android.widget.TextView) ((ViewGroup) bar.getChildAt(1)).getChildAt(0)).getText().toString();
    }

    @Test
    public void launcherOpensTheDefaultDocumentInTheChosenLanguage() throws Exception {
        museum();
        // The launcher opens this default document.
        AppState.setDefaultDocument(info("a"), app);
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        LanguageSelectionActivity languages = open(LanguageSelectionActivity.class, next(LanguageSelectionActivity.class));
        // The active document is already "a" once the language screen is shown.
        assertEquals(info("a").identifier, AppState.getActiveDocumentIdentifier(app));

        ListView list = rows(languages.getWindow().getDecorView());
        assertEquals("English", row(list, 1));
        // Position 1 with id 1; the view argument may be null.
        list.performItemClick(null, 1, 1);
        Intent document = next(EmbeddedDocumentActivity.class);
        assertEquals("en", document.getStringExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE));
        assertEquals("a", document.getBundleExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER).getString("id"));
        // The language screen finishes after a choice.
        assertTrue(languages.isFinishing());
    }

    @Test
    public void selectDocumentOpensASingleLanguageDirectlyKeepsTheDefaultAndRefusesTheUnknown() throws Exception {
        museum();
        File b = TestSupport.makeDocument(new File(AppConfig.getExternalDocumentsDir(app), "b"), "b", 1, 1);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(b, "document.db").getPath(), null, 0);
        // Removing English leaves "b" with one language; updateAvailableDocuments then makes the
        // service see the change.
        db.execSQL("DELETE FROM sacolanguage WHERE code = 'en'");
        db.close();
        service.updateAvailableDocuments();
        // A plain activity to start intents from.
        Activity host = Robolectric.setupActivity(Activity.class);

        // A single-language document opens the document screen directly and becomes the default.
        assertTrue(RoutingUtils.selectDocument(info("b"), host, service));
        assertEquals("b", next(EmbeddedDocumentActivity.class).getBundleExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER).getString("id"));
        assertEquals("b", AppState.getDefaultDocumentIdentifier(app).id);
        // A two-language document goes to language selection; it becomes active, but the default
        // stays "b".
        assertTrue(RoutingUtils.selectDocument(info("a"), host, service));
        next(LanguageSelectionActivity.class);
        assertEquals("a", AppState.getActiveDocumentIdentifier(app).id);
        assertEquals("b", AppState.getDefaultDocumentIdentifier(app).id);

        // A document outside the external documents directory is refused: false, nothing started,
        // and "a" stays active.
        File elsewhere = TestSupport.makeDocument(new File(app.getCacheDir(), "c"), "c", 1, 1);
        assertFalse(RoutingUtils.selectDocument(DocumentInfo.readInfo(elsewhere, null), host, service));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("a", AppState.getActiveDocumentIdentifier(app).id);
    }

    @Test
    public void documentScreenLeadsThroughTourAndExhibitOrByNumber() throws Exception {
        museum();
        // Root title "Guide" and the keypad switch are passed as extras.
        EmbeddedDocumentActivity screen = open(EmbeddedDocumentActivity.class, new Intent(app, EmbeddedDocumentActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("a", 1).getBundle())
                .putExtra(EmbeddedDocumentActivity.ROOT_TITLE, "Guide")
                .putExtra(EmbeddedDocumentActivity.USE_KEYPAD_SWITCH, true));
        ListView tours = rows(screen.findViewById(R.id.content_container));
        assertEquals(1, tours.getAdapter().getCount());
        assertEquals("Main tour", row(tours, 0));
        assertEquals("Guide", title(screen));

        // Opening a tour replaces the list and titles the screen with the tour's name; idling runs
        // that change.
        tours.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView exhibits = rows(screen.findViewById(R.id.content_container));
        assertEquals(1, exhibits.getAdapter().getCount());
        assertEquals("Main tour", title(screen));
        exhibits.performItemClick(null, 0, 0);
        Intent intent = next(ExhibitActivity.class);
        assertEquals("101", intent.getStringExtra(ExhibitActivity.EXHIBIT_IDENTIFIER));
        ExhibitActivity exhibit = open(ExhibitActivity.class, intent);
        // Opening the exhibit also starts the player; consuming that intent here keeps the later
        // keypad checks aligned.
        next(PlayerActivity.class);
        assertEquals("Mona", title(exhibit));
        ListView presentations = rows(exhibit.findViewById(R.id.content_container));
        assertEquals("Detail", row(presentations, 0));
        assertEquals("Intro", row(presentations, 1));

        // The keypad finds exhibit "101"; for "7" nothing starts and the unknown-exhibit toast
        // appears.
        EditText number = screen.findViewById(R.id.keypad_number);
        number.setText("101");
        screen.findViewById(R.id.keypad_button).performClick();
        assertEquals("101", next(ExhibitActivity.class).getStringExtra(ExhibitActivity.EXHIBIT_IDENTIFIER));
        number.setText("7");
        screen.findViewById(R.id.keypad_button).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.doc_unknown_exhibit), ShadowToast.getTextOfLatestToast());

        // Back returns to the tour list and the root title.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Guide", title(screen));
    }

    @Test
    public void documentScreenShowsTheHtmlPageWhileTheDocumentIsNotInstalled() throws Exception {
        // Without museum() no documents exist, so "d" is not installed.
        AppState.setAutoCheckForUpdates(app, false);
        service = TestSupport.bind(app, ContentService.class);
        AppConfig.TabContent html = new AppConfig.TabContent();
        html.id = "page";
        html.type = "HTML";
        File dir = new File(app.getFilesDir(), "page");
        // Marks the HTML content installed in files/page.
        service.updateContentState(html.getContentIdentifier(), ContentState.INSTALLED, dir.getPath(), null);
        EmbeddedDocumentActivity screen = open(EmbeddedDocumentActivity.class, new Intent(app, EmbeddedDocumentActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("d", 1).getBundle())
                .putExtra(EmbeddedDocumentActivity.HTML_TAB_CONTENT, html.createBundle())
                .putExtra(EmbeddedDocumentActivity.HTML_FILE_NAME, "wait.html"));
        Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.content_container);
        assertTrue(shown instanceof HTMLFragment);
        // The fragment receives the file URI built from the content directory and the file name
        // extra.
        assertEquals(Uri.fromFile(new File(dir, "wait.html")).toString(), shown.getArguments().getString(HTMLFragment.HTML_URI));
    }

    @Test
    public void exhibitScreenRestartsTheAppWhenItsDocumentIsGone() throws Exception {
        museum();
        // No document "gone" exists.
        open(ExhibitActivity.class, new Intent(app, ExhibitActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("gone", 1).getBundle())
                .putExtra(ExhibitActivity.EXHIBIT_IDENTIFIER, "101"));
        Intent restart = next(SOPHiAndroidActivity.class);
        // Exactly NEW_TASK and CLEAR_TASK, so the restart replaces the whole task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }
}
