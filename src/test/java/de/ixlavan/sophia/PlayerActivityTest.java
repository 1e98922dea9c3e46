/*
 * Robolectric tests of audio presentations. The first test builds an installed document in
 * files/content/<ID>-1 and points its presentations at generated wav files. It gives those files
 * fixed durations through ShadowMediaPlayer, collects every MediaPlayer as it is created, and
 * opens presentation 2 through RoutingUtils from a plain activity. PlayerActivity is then driven
 * through play, pause, seek, volume, elapsed time and the follow-up that plays the next
 * presentation. The second test checks which PlayerOverlay sections a JSON configuration hides,
 * disables or adds.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentRegistry;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.OverlayConfig;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.PlayerOverlay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    private static final String ID = "de.ixlavan.sophia.museum";

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void presentationPlaysPausesSeeksAndGoesOnToTheNext() throws Exception {
        AppState.setAutoCheckForUpdates(app, false);
        File dir = TestSupport.makeDocument(new File(app.getFilesDir(), "content/" + ID + "-1"), ID, 1, 1);
        // exhibit 101: Detail (sort order 1), then Intro; each gets a tone and an image
        SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(dir, "document.db").getPath(), null, 0);
        // Gives each presentation a file built from its id, so id 1 plays tone1.wav and id 2 plays
        // tone2.wav, and gives all of them image 1.
        db.execSQL("UPDATE sacostandardpresentation SET mediafile = 'tone' || id || '.wav', sacostandardpresentation_image_id = 1");
        db.close();
        DataSource detail = DataSource.toDataSource(TestSupport.makeAudio(new File(dir, "tone2.wav")).getPath());
        DataSource intro = DataSource.toDataSource(TestSupport.makeAudio(new File(dir, "tone1.wav")).getPath());
        // Durations are in milliseconds: 200000 (3:20) for Detail and 100000 (1:40) for Intro. The
        // second argument is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(detail, new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.addMediaInfo(intro, new ShadowMediaPlayer.MediaInfo(100000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects players in creation order: index 0 for the first presentation, index 1 for the
        // follow-up.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        DocumentIdentifier id = new DocumentIdentifier(ID, 1);
        // The registry marks the document installed before the service is bound, so getDocument
        // can open it.
        new ContentRegistry(app).updateContent(id, ContentState.INSTALLED, dir.getPath(), null);
        ContentService service = TestSupport.bind(app, ContentService.class);

        Activity exhibit = Robolectric.buildActivity(Activity.class).setup().get();
        // The route starts an activity from the plain exhibit activity, and that intent then
        // launches PlayerActivity.
        RoutingUtils.displayPresentation(exhibit, id,
                service.getDocument(id).findFirst(SACOStandardPresentation.class, "id", 2));
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(exhibit).getNextStartedActivity()).setup().get();
        // Runs pending main-looper tasks without advancing the clock.
        idle(Duration.ZERO);
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        TextView play = activity.findViewById(R.id.play_button);
        assertEquals("Pause", play.getText().toString());

        play.performClick();
        assertFalse(player.isPlaying());
        assertEquals("Play", play.getText().toString());

        // a drag of the seek bar to 1:05 of 3:20
        SeekBar bar = activity.findViewById(R.id.seek_bar);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        seek.onStartTrackingTouch(bar);
        // 65000 ms is 1:05, which leaves 200000 - 65000 = 135000 ms, shown as -02:15.
        seek.onProgressChanged(bar, 65000, true);
        seek.onStopTrackingTouch(bar);
        idle(Duration.ZERO);
        assertEquals(65000, player.getCurrentPosition());
        assertEquals("01:05", text(activity, R.id.time_elapsed));
        assertEquals("-02:15", text(activity, R.id.time_remaining));

        // 60 of the bar's 100 steps is level 9 of the stream's 15
        bar = activity.findViewById(R.id.volume_control);
        // The value is scaled by 60 / 100 * 15 = 9.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60, true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        play.performClick();
        // Playing on for 5 s moves 65 s to 70 s, shown as 01:10.
        idle(Duration.ofSeconds(5));
        assertEquals("01:10", text(activity, R.id.time_elapsed));

        // the end shows the follow-up for Intro, which plays it
        idle(Duration.ofSeconds(140));
        assertEquals("Play", play.getText().toString());
        View next = activity.findViewById(R.id.followup_play_button);
        assertTrue(next.isShown());
        assertEquals("Intro", text(activity, R.id.followup_preview_name));
        next.performClick();
        idle(Duration.ZERO);
        assertEquals(intro, shadowOf(players.get(1)).getDataSource());
        assertTrue(players.get(1).isPlaying());
        // Moving on to the next presentation must have released the first player, leaving it in
        // state END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void overlayShowsOnlyTheConfiguredSections() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // no navigation, volume or labels; a popup without an image is the simple follow-up
        PlayerOverlay overlay = new PlayerOverlay(activity);
        // SeekBar disabled and a POPUP follow-up without an image: the player gets its play button
        // but no close button.
        overlay.setConfiguration(OverlayConfig.fromJSON(
                "{\"controls\": {\"seekbarSetting\": \"DISABLED\"}, \"followUp\": {\"type\": \"POPUP\"}}"), null);
        assertEquals(View.GONE, overlay.findViewById(R.id.navigation_bar).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.volume_controls).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.overlay_static_labels).getVisibility());
        assertFalse(overlay.findViewById(R.id.seek_bar).isEnabled());
        assertNotNull(overlay.findViewById(R.id.followup_play_button));
        assertNull(overlay.findViewById(R.id.followup_close_button));

        overlay = new PlayerOverlay(activity);
        // With no followUp section at all, no follow-up button is created.
        overlay.setConfiguration(OverlayConfig.fromJSON(
                "{\"controls\": {\"buttonSetting\": \"HIDDEN\", \"seekbarSetting\": \"HIDDEN\"}}"), null);
        assertEquals(View.GONE, overlay.findViewById(R.id.player_buttons).getVisibility());
        assertEquals(View.GONE, overlay.findViewById(R.id.seek_controls).getVisibility());
        assertNull(overlay.findViewById(R.id.followup_play_button));
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs each task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
