package de.ixlavan.sophia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.web.WebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubs.ContentServer;

/**
 * The README's start command: the app in its host here (Robolectric). It serves stubs/content
 * with the server stand-in, points the server setting at it, launches the launcher as Android
 * would, follows the activities it starts and prints what each screen shows.
 * With -Dsophia.museum=true it starts in museum mode with the museum's configuration and two
 * external documents.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The relative path is resolved against the working directory, so the run must start from
        // the folder that holds stubs.
        final ContentServer server = new ContentServer(new File("stubs/content")).start();
        AppState.setServerURL(app, server.getBaseURL());
        System.out.println("server stand-in at " + server.getBaseURL());
        // Boolean.getBoolean reads the system property and is true only for the text "true",
        // ignoring case.
        if (Boolean.getBoolean("sophia.museum")) {
            AppState.setMuseumMode(app, true);
            Files.copy(new File("stubs/content/config.json").toPath(),
                    new File(app.getExternalFilesDir(null), "config.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
            final File documents = AppConfig.getExternalDocumentsDir(app);
            TestSupport.makeDocument(new File(documents, "museum-a"), "de.ixlavan.sophia.museum.a", 1, 1);
            TestSupport.makeDocument(new File(documents, "museum-b"), "de.ixlavan.sophia.museum.b", 1, 1);
        }
        // each binds the one before it when it is created
        TestSupport.bind(app, WebService.class);
        TestSupport.bind(app, ContentService.class);
        TestSupport.bind(app, InstallerService.class);

        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SOPHiAndroidActivity.class);
        // The cap of ten screens ends the walk even if activities keep starting one another.
        for (int screens = 0; intent != null && screens < 10; screens++) {
            final Activity activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            print(activity);
            if (activity instanceof SOPHiATabbedActivity) {
                // Robolectric starts no tab content: the current tab's activity is built here
                final SOPHiATabbedActivity tabs = (SOPHiATabbedActivity) activity;
                final Intent tabIntent = shadowOf(shadowOf(tabs.getTabHost())
                        .getSpecByTag(tabs.getTabHost().getCurrentTabTag())).getContentAsIntent();
                final ActivityController<? extends Activity> tab = Robolectric.buildActivity(
                        Class.forName(tabIntent.getComponent().getClassName()).asSubclass(Activity.class), tabIntent);
                // The parent is set before setup, so the tab activity is created already attached
                // to the tabbed one.
                shadowOf(tab.get()).setParent(tabs);
                tab.setup();
                // page gives null until the tab's WebView has loaded a URL, so this waits for the
                // first page.
                TestSupport.waitFor(() -> page(tab.get()) != null);
                print(tabs);
                System.out.println("   tab '" + tabs.getTabHost().getCurrentTabTag() + "' shows " + page(tab.get()));
            }
            // Each call takes the next recorded startActivity Intent, and null ends the loop.
            intent = shadowOf(app).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finished)" : "") + ": "
                + TestSupport.texts(activity.getWindow().getDecorView())
                // Robolectric keeps the tabs in a tab host of its own, outside the window
                + (activity instanceof TabActivity ? " tabs: " + TestSupport.texts(((TabActivity) activity).getTabHost()) : ""));
    }

    /**
     * Gives the last URL loaded by the first WebView found on the screen, or null when there is no
     * WebView.
     */
    private static String page(Activity activity) {
        final WebView webView = find(activity.getWindow().getDecorView(), WebView.class);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Searches depth first, checking a view before its children and returning the first match. The
     * loop condition ends at once for a view that is not a ViewGroup.
     */
    private static <T> T find(android.view.View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            final T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
