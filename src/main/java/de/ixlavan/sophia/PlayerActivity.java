/*
 * Plays one presentation at a time. play releases the previous player, builds a new overlay and
 * MediaPlayer, prepares the media file synchronously and starts it. A Handler loop posts the
 * playback position to the overlay every 500 ms while playing; resume, seeking and release start
 * or stop that loop. The overlay's listeners drive the player: toggle pauses or resumes, skip
 * plays the next presentation in default comparator order or finishes after the last one, and
 * cancel finishes. release runs before each play and in onDestroy, so only one MediaPlayer exists
 * at a time.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.OverlayConfig;
import de.ixlavan.sophia.widget.PlayerOverlay;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Plays a presentation's media file under a {@link PlayerOverlay}. The follow-up goes on to the
 * next presentation of the same exhibit in this activity.
 */
public class PlayerActivity extends SOPHiABaseActivity {
    /** Int extra: the id of the presentation to play. */
    public static final String PRESENTATION_ID = "PlayerActivity.presentationId";
    private static final String LOG_TAG = "PlayerActivity";
    /** Milliseconds between two progress updates while playing. */
    private static final long PROGRESS_INTERVAL = 500L;

    /**
     * Created with the activity on the main thread, so the progress updates run on the UI thread.
     */
    private final Handler handler = new Handler();
    private Document document;
    private MediaPlayer mediaPlayer;
    private Overlay overlay;

    /** Runs while the player plays; a pause, a seek or the end stops it. */
    private final Runnable progressUpdate = new Runnable() {
        @Override
        public void run() {
            // Returns without reposting once the player is paused or released, which ends the loop
            // until resume or endSeek posts it again.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                overlay.showProgress(mediaPlayer.getCurrentPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    /** Reaches the overlay's protected progress update. */
    private static class Overlay extends PlayerOverlay {
        Overlay(Context context) {
            super(context);
        }

        void showProgress(int position) {
            updateProgress(position, true);
        }
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        document = service.getDocument(getDocumentIdentifier());
        if (document != null) {
            play(document.findFirst(SACOStandardPresentation.class, "id",
                    getIntent().getIntExtra(PRESENTATION_ID, -1)));
        }
    }

    @Override
    protected void onDestroy() {
        release();
        super.onDestroy();
    }

    /**
     * Shows a new overlay for the presentation (its configuration applies once per overlay) and
     * starts its media.
     */
    private void play(final SACOStandardPresentation presentation) {
        release();
        // Found before the overlay is built, because the overlay's follow-up image and title
        // describe the next presentation.
        final SACOStandardPresentation next = findNext(presentation);
        overlay = new Overlay(this);
        overlay.setConfiguration(OverlayConfig.fromJSON(presentation.getAttribute("overlayconfig")),
                new PlayerOverlay.OverlayAttributeProvider() {
                    @Override
                    public String getOverlayAttribute(String attributeName) {
                        return presentation.getAttribute(attributeName);
                    }

                    @Override
                    public File getFollowUpImagePath() {
                        return next != null && next.getImage() != null ? document.getPath(next.getImage()) : null;
                    }

                    @Override
                    public String getFollowUpTitle() {
                        return next != null ? next.getDisplayName() : null;
                    }
                });
        overlay.setVolumeController(getVolumeController());
        overlay.setTogglePlayListener(() -> {
            // The return value tells the overlay whether it now plays: false after pausing, true
            // after resuming.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                return false;
            }
            resume();
            return true;
        });
        overlay.setSeekListener(new PlayerOverlay.OnSeekListener() {
            @Override
            public void startSeek() {
                handler.removeCallbacks(progressUpdate);
            }

            @Override
            public void seekTo(int position) {
                mediaPlayer.seekTo(position);
            }

            @Override
            public void endSeek() {
                handler.post(progressUpdate);
            }
        });
        overlay.setOnPlaybackCancelledListener(() -> finish());
        // The last presentation has no next one: the follow-up then ends the player.
        overlay.setOnPlaybackSkippedListener(() -> {
            if (next != null) {
                play(next);
            } else {
                finish();
            }
        });
        // Restart reuses the prepared player and starts the progress loop again.
        overlay.setOnPlaybackRestartedListener(() -> {
            resume();
            overlay.setIsPlaying(true);
        });
        setContentView(overlay);

        mediaPlayer = new MediaPlayer();
        // The end is passed to the overlay, which handles the follow-up. The progress loop stops
        // by itself, since isPlaying is then false.
        mediaPlayer.setOnCompletionListener(player -> overlay.onPlaybackCompleted());
        try {
            mediaPlayer.setDataSource(document.getFile(presentation.getMediaFileName()).getPath());
            // prepare blocks until the file is ready. On failure the screen finishes and no
            // duration or playback is set.
            mediaPlayer.prepare();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Cannot play " + presentation.getMediaFileName(), e);
            finish();
            return;
        }
        overlay.setPlayDuration(mediaPlayer.getDuration());
        resume();
        overlay.setIsPlaying(true);
    }

    private void resume() {
        mediaPlayer.start();
        // Removing first keeps a repeated resume from running two loops at once.
        handler.removeCallbacks(progressUpdate);
        handler.post(progressUpdate);
    }

    private void release() {
        handler.removeCallbacks(progressUpdate);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (overlay != null) {
            // The old overlay is detached from the volume controller before play replaces it.
            overlay.setVolumeController(null);
        }
    }

    /**
     * @return the presentation after the given one in its exhibit, null for the last one.
     */
    private static SACOStandardPresentation findNext(SACOStandardPresentation presentation) {
        List<SACOStandardPresentation> presentations = new ArrayList<>(presentation.getExhibit().getPresentations());
        Collections.sort(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        // The loop stops one short of the end, so the last presentation, or one not found in the
        // list, returns null. Example: sorted as A, B, C, A gives B, B gives C, and C gives null.
        for (int i = 0; i < presentations.size() - 1; i++) {
            if (presentations.get(i).getId() == presentation.getId()) {
                return presentations.get(i + 1);
            }
        }
        return null;
    }
}
