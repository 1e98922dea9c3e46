/*
 * Shows the volume level on a seek bar in a short-lived dialog. Starting the dialog, or any volume
 * update, restarts a two-second timer on the handler. When the timer fires, the content fades out
 * over one second, and the dialog then dismisses itself. Current and maximum volume are read from
 * the arguments; updateVolume moves the bar and restarts the timer.
 */
package de.ixlavan.sophia.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.SeekBar;

import de.ixlavan.sophia.R;

public class VolumeDialogFragment extends DialogFragment {
    public static final String CURRENT_VOLUME = "currentVolume";

    public static final String MAX_VOLUME = "maxVolume";
    /**
     * Milliseconds of no updates before the fade begins.
     */
    private static final int HIDE_DELAY = 2000;
    private static final int ANIMATION_DURATION = 1000;
    /**
     * A no-argument Handler posts to the looper of the thread that creates the fragment.
     */
    private final Handler handler = new Handler();
    private final AlphaAnimation hideAnimation;
    /**
     * Resetting lets the same animation object run again on each hide; volumeContainer must be set
     * by then.
     */
    private final Runnable hideCallback = new Runnable() {
        @Override
        public void run() {
            hideAnimation.reset();
            volumeContainer.startAnimation(hideAnimation);
        }
    };
    private int volumeLevel;
    private int maxVolume;
    private View volumeContainer;
    private SeekBar volumeBar;

    public VolumeDialogFragment() {
        super();
        // Fades alpha from fully opaque to fully transparent, slowing toward the end.
        hideAnimation = new AlphaAnimation(1, 0);
        hideAnimation.setDuration(ANIMATION_DURATION);
        hideAnimation.setInterpolator(new DecelerateInterpolator());
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (animation.hasEnded()) {
                    // Dismisses the dialog once the fade has finished.
                    dismiss();
                }
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);
        Window window = result.getWindow();
        if (window != null) {
            // The title bar is removed here because requestFeature must run before the dialog's
            // content is set.
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        Bundle arguments = getArguments();
        // Missing keys read as 0, so the bar would get a maximum of 0.
        volumeLevel = arguments.getInt(CURRENT_VOLUME);
        maxVolume = arguments.getInt(MAX_VOLUME);
        volumeContainer = inflater.inflate(R.layout.volume_controls, container);
        volumeBar = (SeekBar) volumeContainer.findViewById(R.id.volume_control);
        volumeBar.setThumb(getResources().getDrawable(R.drawable.blank));
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(volumeLevel);
        return volumeContainer;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start shows the content again and restarts the hide timer.
        cancelHide();
    }

    /**
     * Cancels a running fade, makes the content visible again and reschedules the hide. Removing
     * the pending callback first keeps at most one queued callback. For example, calls at 0 ms and
     * 1500 ms start the fade at 3500 ms, and the dialog dismisses at about 4500 ms.
     */
    private void cancelHide() {
        if (hideAnimation.hasStarted()) {
            hideAnimation.cancel();
        }
        if (volumeContainer != null) {
            volumeContainer.setVisibility(View.VISIBLE);
        }
        handler.removeCallbacks(hideCallback);
        handler.postDelayed(hideCallback, HIDE_DELAY);
    }

    /**
     * Stores the level and restarts the hide timer; the bar is moved only once the view exists.
     */
    public void updateVolume(int volume) {
        this.volumeLevel = volume;
        cancelHide();
        if (volumeBar != null) {
            volumeBar.setProgress(volume);
        }
    }
}
