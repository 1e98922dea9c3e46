/*
 * Robolectric tests of museum mode. The museum() helper writes a config.json holding the admin
 * password, creates the documents and binds ContentService. The start() helper takes the next
 * started intent, checks its target and builds that activity, so screens are followed one launch
 * at a time. The tests cover the launcher's route into DocumentSelection, refusal of obsolete
 * documents, the coloured bulbs and delete rules of DocumentManagementActivity, and the path from
 * a battery double tap through the password screen to AdminActivity.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.NavigationBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/** Document selection, document management and administration in museum mode. */
@RunWith(RobolectricTestRunner.class)
public class MuseumModeTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Museum mode with that password and external documents; "x!" is obsolete. */
    private ContentService museum(String password, String... docs) throws Exception {
        AppState.setMuseumMode(app, true);
        AppState.setAutoCheckForUpdates(app, false);
        try (FileWriter w = new FileWriter(new File(app.getExternalFilesDir(null), "config.json"))) {
            w.write("{\"version\":1,\"contents\":[],\"tabs\":[],\"settings\":{\"adminPassword\":\"" + password + "\"}}");
        }
        for (String doc : docs) {
            addDocument(doc);
        }
        // Bound after the files exist. Documents added later need updateAvailableDocuments(), as
        // the first test shows.
        return TestSupport.bind(app, ContentService.class);
    }

    private void addDocument(String doc) throws Exception {
        // A trailing "!" is dropped from the id and only picks the last makeDocument argument:
        // "a!" gives directory and id "a" with 2, while "a" gives 1.
        String id = doc.replace("!", "");
        TestSupport.makeDocument(new File(AppConfig.getExternalDocumentsDir(app), id), id, 1, doc.endsWith("!") ? 2 : 1);
    }

    private DocumentInfo info(String id) {
        // Reads the document's info from its directory under the external documents folder.
        return DocumentInfo.readInfo(new File(AppConfig.getExternalDocumentsDir(app), id), null);
    }

    private <T extends Activity> T start(Class<T> type) {
        // Pops the next started intent, so each call consumes exactly one launch, in launch order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View content(Activity activity, int index) {
        // The child at the given index of the activity's content container, where these screens
        // put their main view.
        return ((ViewGroup) activity.findViewById(R.id.content_container)).getChildAt(index);
    }

    private void assertStarted(Class<?> type) {
        assertEquals(type.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void selectionWithoutDocumentsGoesBackAndOpensASingleOneAtOnce() throws Exception {
        ContentService service = museum("");
        // With no documents, the selection sends the user back to the launcher with CLEAR_TOP and
        // finishes itself.
        DocumentSelection none = Robolectric.buildActivity(DocumentSelection.class).setup().get();
        idle();
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(SOPHiAndroidActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(none.isFinishing());

        addDocument("a");
        // The service is rescanned because this document was created after it was bound.
        service.updateAvailableDocuments();
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        idle();
        // A single document is opened without showing a choice: the selection finishes, language
        // selection starts, and "a" becomes the active document.
        assertTrue(start(DocumentSelection.class).isFinishing());
        assertStarted(LanguageSelectionActivity.class);
        assertEquals("a", AppState.getActiveDocumentIdentifier(app).id);
    }

    @Test
    public void selectionListsSeveralByIdAndRefusesAnObsoleteOne() throws Exception {
        // The documents are created out of order (b, a!, c), yet the list must sort them by id.
        museum("", "b", "a!", "c");
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        idle();
        DocumentSelection selection = start(DocumentSelection.class);
        ListView list = (ListView) ((ViewGroup) selection.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < 3; i++) {
            // substring(i, i + 1) yields "a", "b" and "c" in turn.
            assertEquals("abc".substring(i, i + 1), ((ContentInfo) list.getAdapter().getItem(i)).identifier.id);
        }
        // Position 0 is the obsolete "a", so only an alert appears and nothing starts.
        list.performItemClick(null, 0, 0);
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.document_selection_obsolete_dialog_message), shadowOf(alert).getMessage());
        assertFalse(selection.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Position 1 is "b", which opens normally.
        list.performItemClick(null, 1, 1);
        assertTrue(selection.isFinishing());
        assertStarted(LanguageSelectionActivity.class);
    }

    @Test
    public void aLoneObsoleteDocumentShowsTheFormatAlertAndIsNeverOpened() throws Exception {
        museum("", "a!");
        // no model tables either, as in a document of another format
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(info("a").contentPath, "document.db").getPath(), null, 0);
        db.execSQL("DROP TABLE sacolanguage");
        db.close();
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        idle();
        assertFalse(start(DocumentSelection.class).isFinishing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.document_selection_obsolete_dialog_message), shadowOf(alert).getMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AppState.getActiveDocumentIdentifier(app));
        assertNull(AppState.getDefaultDocumentIdentifier(app));

        // the launcher does not open it as the default either: the selection says why again
        AppState.setDefaultDocument(info("a"), app);
        Robolectric.buildActivity(SOPHiAndroidActivity.class).setup();
        idle();
        assertFalse(start(DocumentSelection.class).isFinishing());
        // A new alert instance proves that the second launch showed the message again.
        assertNotSame(alert, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(AppState.getActiveDocumentIdentifier(app));
    }

    private static int bulb(ListView list, int position) {
        // Builds a fresh row view for that position and samples one pixel of its icon bitmap,
        // compared as an ARGB int.
        ListItem row = (ListItem) list.getAdapter().getView(position, null, list);
        return ((BitmapDrawable) row.getIconView().getDrawable()).getBitmap().getPixel(12, 12);
    }

    @Test
    public void managementShowsBulbsAndDeletesTheDefaultButNeverTheActive() throws Exception {
        museum("", "a", "b", "c");
        // A fourth directory holding only a content.identifier file appears as a fourth row, the
        // html content used below.
        File d = new File(AppConfig.getExternalDocumentsDir(app), "d");
        d.mkdirs();
        try (FileWriter w = new FileWriter(new File(d, "content.identifier"))) {
            w.write("d:1");
        }
        // a is made active and b the default, so rows 0 to 2 show the three bulb states.
        AppState.setActiveDocument(info("a"), app);
        AppState.setDefaultDocument(info("b"), app);
        ActivityController<DocumentManagementActivity> controller = Robolectric.buildActivity(DocumentManagementActivity.class).setup();
        DocumentManagementActivity management = controller.get();
        idle();
        ListView list = (ListView) content(management, 0);
        // active only yellow, default only blue, else grey
        assertEquals(0xFFF2C91D, bulb(list, 0));
        assertEquals(0xFF256CD9, bulb(list, 1));
        assertEquals(0xFF9E9E9E, bulb(list, 2));

        // outside edit mode the decoration shows the info
        ((ListItem) list.getAdapter().getView(2, null, list)).getDecorator().performClick();
        TextView info = (TextView) content(start(DocumentInfoActivity.class), 0);
        // The info text starts with name, file name and id, one per line.
        assertTrue(info.getText().toString().startsWith("Name: Museum c\nFile: c\nID: c"));

        ListItem html = (ListItem) list.getAdapter().getView(3, null, list);
        ((NavigationBar) management.findViewById(R.id.navigation_bar)).getRightButton().performClick();
        // in edit mode html content shows a decorator as well, but it is no document to delete
        assertEquals(View.VISIBLE, html.getDecorator().getVisibility());
        // Neither html content nor the active document offers deletion, so no confirmation dialog
        // opens.
        html.getDecorator().performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ((ListItem) list.getAdapter().getView(0, null, list)).getDecorator().performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        ((ListItem) list.getAdapter().getView(1, null, list)).getDecorator().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(AppConfig.getExternalDocumentsDir(app), "b").exists());
        assertEquals(info("a").identifier, AppState.getDefaultDocumentIdentifier(app));
        assertEquals(3, list.getAdapter().getCount());
        // active and default: green
        assertEquals(0xFF2EB84C, bulb(list, 0));

        // with no default at all, c is deleted as well
        AppState.setDefaultDocument(null, app);
        // Pausing and resuming refreshes the list, leaving c at position 1.
        controller.pause().resume();
        ((ListItem) list.getAdapter().getView(1, null, list)).getDecorator().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void doubleTapOnTheBatteryLeadsThroughThePasswordToAdministration() throws Exception {
        museum("1234", "a");
        // Level 40 on a scale of 50 must be shown as 80%.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        Intent intent = new Intent(app, ExhibitActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, new DocumentIdentifier("a", 1).getBundle())
                .putExtra(ExhibitActivity.EXHIBIT_IDENTIFIER, "102");
        ExhibitActivity exhibit = Robolectric.buildActivity(ExhibitActivity.class, intent).setup().get();
        idle();
        TextView battery = (TextView) ((NavigationBar) exhibit.findViewById(R.id.navigation_bar)).getRightButton();
        assertEquals("80%", battery.getText().toString());
        // Four events 60 ms apart alternate down and up (0, 60, 120, 180 ms), forming two taps
        // close enough to count as a double tap.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            battery.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 60, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        }

        AdminAuthenticationActivity authentication = start(AdminAuthenticationActivity.class);
        ViewGroup form = (ViewGroup) content(authentication, 0);
        // Child 0 of the form is the password field and child 1 its submit button. The empty and
        // the wrong entry must each give the error toast and start nothing, and only "1234" goes
        // on.
        for (String entry : new String[] {"", "4321", "1234"}) {
            ((EditText) form.getChildAt(0)).setText(entry);
            form.getChildAt(1).performClick();
            if (!entry.equals("1234")) {
                assertEquals(app.getString(R.string.admin_password_wrong), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(app).getNextStartedActivity());
            }
        }
        AdminActivity admin = start(AdminActivity.class);
        ViewGroup controls = (ViewGroup) content(admin, 0);
        // The first control leaves museum mode and the second opens document management.
        controls.getChildAt(0).performClick();
        assertFalse(AppState.inMuseumMode(app));
        controls.getChildAt(1).performClick();
        assertStarted(DocumentManagementActivity.class);

        // outside museum mode the shipped configuration has no password: straight in
        Robolectric.buildActivity(AdminAuthenticationActivity.class).setup();
        assertStarted(AdminActivity.class);
    }
}
