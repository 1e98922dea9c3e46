/*
 * Adjusts the music stream volume through the system AudioManager and notifies registered
 * listeners of the clamped level after each set, including the sets made by mute and unmute.
 */
package de.ixlavan.sophia.audio;

import android.content.Context;
import android.media.AudioManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controls the media (music stream) volume and tells its listeners of each change.
 */
public class VolumeController
{
    public interface VolumeChangeListener
    {
        boolean onVolumeChange(int volume);
    }

    private final AudioManager audioManager;
    /**
     * The copy-on-write list lets a listener add or remove listeners while being notified without
     * breaking the loop.
     */
    private final List<VolumeChangeListener> listeners = new CopyOnWriteArrayList<>();
    /** The volume before mute, -1 when not muted. */
    private int mutedVolume = -1;


    public VolumeController(Context context)
    {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }


    public int getMaxVolume()
    {
        return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    }


    public int getVolume()
    {
        return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Sets the volume, kept within 0 and the maximum, and tells every listener.
     */
    public void setVolume(int volume)
    {
        // Example: with a maximum of 15, a request of 16 gives 15 and -1 gives 0. Flags 0 set the
        // level without showing the system volume UI or playing a sound.
        final int level = Math.max(0, Math.min(getMaxVolume(), volume));
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, level, 0);
        for (VolumeChangeListener listener : listeners) {
            // The listener's boolean result is ignored.
            listener.onVolumeChange(level);
        }
    }


    public void mute()
    {
        // A second mute keeps the first saved volume instead of saving 0.
        if (mutedVolume < 0) {
            mutedVolume = getVolume();
            setVolume(0);
        }
    }


    public void unmute()
    {
        if (mutedVolume >= 0) {
            final int volume = mutedVolume;
            // Cleared before setVolume so listeners already see the unmuted state; a saved volume
            // of 0 still counts as muted until here.
            mutedVolume = -1;
            setVolume(volume);
        }
    }


    public void addVolumeChangeListener(VolumeChangeListener listener)
    {
        listeners.add(listener);
    }


    public void removeVolumeChangeListener(VolumeChangeListener listener)
    {
        listeners.remove(listener);
    }

} // end: class VolumeController
