/*
 * Checks that volume keys in the admin activity change the music stream by one step per press and
 * open a volume dialog fragment whose seek bar shows the volume. Repeated keys keep the same
 * dialog, which removes itself after a few seconds.
 */
package de.ixlavan.sophia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.SeekBar;

import de.ixlavan.sophia.fragment.VolumeDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeysTest {

    /**
     * Scans the attached support fragments; returns null when no volume dialog is attached.
     */
    private static VolumeDialogFragment dialogOf(AdminActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof VolumeDialogFragment) {
                return (VolumeDialogFragment) f;
            }
        }
        return null;
    }

    @Test
    public void volumeKeysStepTheMediaVolumeAndShowIt() {
        AdminActivity activity = Robolectric.setupActivity(AdminActivity.class);
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // keys and volumes go in pairs: from 5, up gives 6, up gives 7, and down gives 6.
        int[] keys = {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN};
        int[] volumes = {6, 7, 6};
        VolumeDialogFragment first = null;
        for (int i = 0; i < keys.length; i++) {
            // the key goes to the focused window: the dialog, once it shows
            KeyEvent key = new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]);
            // The first key reaches the activity; once the dialog exists it has focus, so later
            // keys are sent to it.
            if (first == null) {
                activity.dispatchKeyEvent(key);
            } else {
                first.getDialog().dispatchKeyEvent(key);
            }
            // Idling lets the fragment transaction commit before the fragments are searched.
            shadowOf(Looper.getMainLooper()).idle();
            VolumeDialogFragment dialog = dialogOf(activity);
            first = first == null ? dialog : first;
            // A later key must reuse the open dialog, not add a second one.
            assertSame(first, dialog);
            assertEquals(volumes[i], audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            SeekBar bar = dialog.getDialog().findViewById(R.id.volume_control);
            assertEquals(volumes[i], bar.getProgress());
            assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), bar.getMax());
        }
        Dialog shown = first.getDialog();
        // After 4 s of looper time the dialog is dismissed and its fragment is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(shown.isShowing());
        assertEquals(null, dialogOf(activity));
    }
}
