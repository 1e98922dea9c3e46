package de.ixlavan.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/** Shared helpers of the tests. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Makes the folder dir a document: languages de/en; tour 1 "Main tour" (banner image 1) with
     * sub tour 2; exhibits 101 (tour 1, image 1, auto start, presentations 1 intro.mp3 and
     * 2 detail.mp3) and 102 (tour 2, presentation 3 vase.mp3); ui strings global.ok, global.cancel,
     * listItemSize MINI, tour.title Tours; image 1 "tourSelectionBanner" = banner.png (a file; the
     * media files are named only).
     */
    public static File makeDocument(File dir, String id, int version, int formatVersion) throws IOException {
        dir.mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "document.db"), null);
        String e = "id INTEGER PRIMARY KEY, identifier TEXT, displayname TEXT, sortorder INTEGER";
        String[] sql = {
            "CREATE TABLE metadata (name TEXT, value TEXT)",
            "CREATE TABLE uistring (name TEXT, value TEXT)",
            "INSERT INTO uistring VALUES ('global.ok', 'OK'), ('global.cancel', 'Cancel'), ('listItemSize', 'MINI'),"
                + " ('tour.title', 'Tours')",
            "CREATE TABLE sacolanguage (" + e + ", code TEXT)",
            "INSERT INTO sacolanguage VALUES (1, 'de', 'Deutsch', 1, 'de'), (2, 'en', 'English', 2, 'en')",
            "CREATE TABLE sacoastandardimage (" + e + ", filename TEXT)",
            "INSERT INTO sacoastandardimage VALUES (1, 'tourSelectionBanner', 'Banner', 0, 'banner.png')",
            "CREATE TABLE sacocontainer (" + e + ", sacocontainer_parentcontainer_id INTEGER, sacocontainer_image_id INTEGER)",
            "INSERT INTO sacocontainer VALUES (1, 't1', 'Main tour', 2, NULL, 1), (2, 't2', 'Sub tour', 1, 1, NULL)",
            "CREATE TABLE sacoexhibit (" + e + ", autostartfirstpresentation INTEGER, shortdescription TEXT,"
                + " sacoexhibit_container_id INTEGER, sacoexhibit_image_id INTEGER)",
            "INSERT INTO sacoexhibit VALUES (1, '101', 'Mona', 1, 1, 'A painting', 1, 1), (2, '102', 'Vase', 2, 0, NULL, 2, NULL)",
            "CREATE TABLE sacostandardpresentation (" + e + ", mediafile TEXT, overlayconfig TEXT,"
                + " sacostandardpresentation_exhibit_id INTEGER, sacostandardpresentation_image_id INTEGER)",
            "INSERT INTO sacostandardpresentation VALUES (1, 'p1', 'Intro', 2, 'intro.mp3', NULL, 1, NULL),"
                + " (2, 'p2', 'Detail', 1, 'detail.mp3', NULL, 1, 1), (3, 'p3', 'Vase audio', 1, 'vase.mp3', NULL, 2, NULL)",
        };
        for (String s : sql) {
            db.execSQL(s);
        }
        db.execSQL("INSERT INTO metadata VALUES ('id', ?), ('version', ?), ('name', ?), ('formatVersion', ?)",
                new Object[]{id, version, "Museum " + id, formatVersion});
        db.close();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "banner.png"))) {
            out.write(Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0));
        }
        return dir;
    }

    /** Writes a short tone as an 8 kHz 8-bit mono WAV file. */
    public static File makeAudio(File file) throws IOException {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(844).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(836).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(800);
        while (b.hasRemaining()) {
            b.put((byte) (128 + 100 * Math.sin(b.position() / 4.0)));
        }
        java.nio.file.Files.write(file.toPath(), b.array());
        return file;
    }

    /** Creates the service and lets bindService reach it; returns the service. */
    public static <T extends Service> T bind(Application app, Class<T> type) {
        T service = Robolectric.setupService(type);
        // per intent: the plain setComponentNameAndServiceForBindService answers every bind with it
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, type), new ComponentName(app, type), service.onBind(null));
        return service;
    }

    /** Runs the main looper until the condition holds (other threads at work); fails after 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The texts of the TextViews under view, in layout order, joined by "|". */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            b.append(b.length() > 0 && !t.isEmpty() ? "|" : "").append(t);
        }
        return b.toString();
    }

    /** The first TextView under view showing text; null when there is none. */
    public static TextView withText(View view, String text) {
        if (view instanceof TextView) {
            return text.equals(((TextView) view).getText().toString()) ? (TextView) view : null;
        }
        TextView found = null;
        for (int i = 0; found == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found = withText(((ViewGroup) view).getChildAt(i), text);
        }
        return found;
    }
}
