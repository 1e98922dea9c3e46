/*
 * Runs a RelativeLayout overlay above media playback. It wires the play/pause button, seek bar,
 * volume bar, back button, text labels and an end-of-playback follow-up view to listener
 * callbacks, and fades a configurable set of these views in and out together. setConfiguration
 * builds the views from an OverlayConfig and attribute provider and records the fading ones in
 * autoHideComponents. toggleWithAnimation animates that list, and the animation callbacks then
 * apply the final visibility and re-arm the timer. A weak-referenced Handler delivers MSG_AUTOHIDE
 * three seconds after startAutohide, which calls hide(). setIsPlaying, toggling and playback
 * completion read config, so setConfiguration with a non-null config is expected first.
 */
package de.ixlavan.sophia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import de.ixlavan.sophia.R;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.util.OverlayConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class PlayerOverlay extends RelativeLayout {
	private static final String LOG_TAG = "PlayerOverlay";
	/**
	 * Lower bound on volume bar resolution: a controller with 15 steps gets a bar of 100 positions
	 * and a scale of 100/15, about 6.67.
	 */
	private static final int MIN_VOLUME_STEPS = 100;

	/**
	 * Views faded together by toggleWithAnimation and switched by applyVisibility; only
	 * initOverlayComponents adds to it.
	 */
	private final List<View> autoHideComponents = new LinkedList<View>();
	/**
	 * True from an overlay animation's start callback until its end callback; while set, show,
	 * hide and toggle requests are ignored.
	 */
	private boolean isAnimating = false;
	private InputOverride inputOverride;

	/**
	 * Provides attributes and images for the player overlay.
	 */
	public interface OverlayAttributeProvider {
		/**
		 * Requests the value of an arbitrary player attribute.
		 */
		public String getOverlayAttribute(final String attributeName);

		/**
		 * A null result makes a POPUP follow-up fall back to the simple follow-up layout.
		 */
		public File getFollowUpImagePath();

		/**
		 * A null title is shown as an empty string.
		 */
		public String getFollowUpTitle();
	}

	/**
	 * Allows intercepting user input for overriding the default overlay
	 * operations.
	 */
	public static abstract class InputOverride {
		/**
		 * Set by setInputOverride when attached and reset to null when another override replaces
		 * this one.
		 */
		private PlayerOverlay playerOverlay;
		private boolean enabled = true;

		PlayerOverlay getPlayerOverlay() {
			return playerOverlay;
		}

		void setPlayerOverlay(PlayerOverlay playerOverlay) {
			this.playerOverlay = playerOverlay;
		}

		/**
		 * Returning true consumes the event; it is consulted only while the overlay is hidden, not
		 * animating and the override is enabled.
		 */
		abstract boolean onTouchEvent(MotionEvent event);

		/**
		 * Called when the overlay is made visible/invisible.
		 *
		 * @param visible
		 */
		abstract void onToggleOverlay(boolean visible);

		/**
		 * While disabled, the override receives neither touch events nor toggle notifications.
		 */
		void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}

		boolean isEnabled() {
			return enabled;
		}
	}

	/**
	 * The returned value is the new playing state, which the overlay adopts through setIsPlaying
	 * instead of assuming a flip.
	 */
	public interface OnTogglePlayListener {
		public boolean onTogglePlay();
	}

	/**
	 * startSeek fires when a drag begins, seekTo for each user-made progress change, and endSeek
	 * on release; audio is muted in between when a volume controller is set.
	 */
	public interface OnSeekListener {
		public void startSeek();

		public void seekTo(int position);

		public void endSeek();
	}

	public interface OnSkipForwardListener {
		public void onSkipForward();
	}

	public interface OnSkipBackwardListener {
		public void onSkipBackward();
	}

	public interface OnVolumeChangeListener {
		public void onVolumeChange(final int volume);
	}

	/**
	 * Fired by the follow-up play button and, in the popup layout, by the preview image.
	 */
	public interface OnPlaybackSkippedListener {
		public void onPlaybackSkipped();
	}

	/**
	 * Fired by the navigation bar's left button.
	 */
	public interface OnPlaybackCancelledListener {
		public void onPlaybackCancelled();
	}

	/**
	 * Fired by the popup's repeat button after the overlay starts hiding.
	 */
	public interface OnPlaybackRestartedListener {
		public void onPlaybackRestarted();
	}

	private static final int MSG_AUTOHIDE = 1;

	/**
	 * Milliseconds between startAutohide and the resulting hide().
	 */
	private static final long FADE_DELAY = 3000L;

	/**
	 * The no-argument Handler constructor binds to the constructing thread's Looper, so messages
	 * and posted runnables run on the thread that created the overlay.
	 */
	private static class AutohideHandler extends Handler {
		// PlayerOverlay has an implicit reference to an Activity, so keep a weak
		// parent reference to avoid GC leaks if the handler is disposed after the player view
		// but before the activity being destroyed
		private final WeakReference<PlayerOverlay> overlayRef;

		public AutohideHandler(final PlayerOverlay overlay) {
			super();

			overlayRef = new WeakReference<PlayerOverlay>(overlay);
		}

		@Override
		public void handleMessage(final Message message) {
			// Unknown message types are only logged; an auto-hide arriving after the overlay was
			// collected is dropped.
			switch (message.what) {
				case MSG_AUTOHIDE: {
					final PlayerOverlay overlay = overlayRef.get();
					if (overlay != null) {
						overlay.hide();
					}
					break;
				}

				default:
					Log.e(LOG_TAG, "Unknown message type: " + message.toString());
					break;
			}
		}
	}

	/**
	 * Left null in edit mode; besides the auto-hide timer, updateProgress posts through it.
	 */
	private Handler handler;

	/**
	 * Last known volume in the controller's own units, used to skip setVolume calls when several
	 * bar positions round to the same step.
	 */
	private int lastVolumeLevel;

	private Animation overlayShowAnimation;

	private Animation overlayHideAnimation;
	private VolumeController volumeController;

	private OnTogglePlayListener togglePlayListener;
	private OnSeekListener seekListener;
	private OnPlaybackSkippedListener playbackSkippedListener;
	private OnPlaybackCancelledListener playbackCancelledListener;
	private OnPlaybackRestartedListener playbackRestartedListener;

	private VolumeController.VolumeChangeListener volumeListener;
	private View overlayContainer;
	private View playerControls;
	private View volumeControls;
	private SeekBar volumeBar;
	private View playerButtons;
	private View seekControls;
	private FontIcon togglePlayButton;
	private SeekBar seekBar;
	private TextView elapsedTime;
	private TextView remainingTime;
	private NavigationBar navigationBar;

	private boolean isPlaying = false;
	private boolean isVisible = true;
	/**
	 * Volume bar positions per controller step; it converts in both directions between bar and
	 * controller.
	 */
	private double volumeStepScale;
	/**
	 * Duration in milliseconds, in the same units as seek bar progress.
	 */
	private int playDuration;
	private OverlayConfig config;
	private OverlayAttributeProvider attributeProvider;
	/**
	 * Ensures the first toggle requests one extra layout of the overlay container.
	 */
	private boolean visibilityHackApplied = false;
	private View followUpView;
	/**
	 * Cleared while an animation runs; onTouchEvent then consumes every event.
	 */
	private boolean touchInputEnabled = true;

	public PlayerOverlay(final Context context) {
		super(context);

		initialize();
	}

	/**
	 * Inflates the layout into this view; in edit mode it stops there, leaving the handler, child
	 * views and animations null.
	 */
	private void initialize() {
		inflate(getContext(), R.layout.player_overlay, this);

		if (!this.isInEditMode()) {
			handler = new AutohideHandler(this);

			overlayContainer = findViewById(R.id.player_overlay);
			playerControls = overlayContainer.findViewById(R.id.player_controls);

			playerButtons = overlayContainer.findViewById(R.id.player_buttons);
			togglePlayButton = (FontIcon) playerButtons.findViewById(R.id.play_button);
			togglePlayButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (togglePlayListener != null) {
						setIsPlaying(togglePlayListener.onTogglePlay());
					}
				}
			});

			navigationBar = (NavigationBar) overlayContainer.findViewById(R.id.navigation_bar);
			// Only the left (back) button is shown.
			navigationBar.setVisibleButtons(NavigationBar.LEFT);
			navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (playbackCancelledListener != null) {
						playbackCancelledListener.onPlaybackCancelled();
					}
				}
			});

			seekControls = overlayContainer.findViewById(R.id.seek_controls);
			elapsedTime = (TextView) seekControls.findViewById(R.id.time_elapsed);
			remainingTime = (TextView) seekControls.findViewById(R.id.time_remaining);

			seekBar = (SeekBar) seekControls.findViewById(R.id.seek_bar);
			seekBar.setProgress(0);
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar swipeSeekBar) {
					// Restores the audio muted in onStartTrackingTouch.
					if (volumeController != null) {
						volumeController.unmute();
					}

					// The auto-hide timer restarts only while playing, so a paused overlay stays
					// on screen.
					if (isPlaying) {
						startAutohide();
					}

					if (seekListener != null) {
						seekListener.endSeek();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar swipeSeekBar) {
					if (volumeController != null) {
						volumeController.mute();
					}

					// Cancels any pending hide so the overlay cannot vanish mid-drag.
					handler.removeMessages(MSG_AUTOHIDE);

					if (seekListener != null) {
						seekListener.startSeek();
					}
				}

				@Override
				public void onProgressChanged(SeekBar swipeSeekBar, int progress, boolean fromUser) {
					// Progress set by updateProgress has fromUser false, so playback position
					// updates never echo back as seekTo calls.
					if (fromUser) {
						updateTimeDisplay(progress);

						if (seekListener != null) {
							seekListener.seekTo(progress);
						}
					}
				}
			});

			volumeControls = overlayContainer.findViewById(R.id.volume_controls);
			volumeBar = (SeekBar) volumeControls.findViewById(R.id.volume_control);
			volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar swipeSeekBar) {
					if (isPlaying) {
						startAutohide();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar swipeSeekBar) {
					// cancel the autohide in order to give the user more time to make
					// finer adjustments
					handler.removeMessages(MSG_AUTOHIDE);
				}

				@Override
				public void onProgressChanged(SeekBar swipeSeekBar, int scaledVolume, boolean fromUser) {
					if (fromUser) {
						// Converts a bar position back to controller steps: with 15 steps and a
						// scale of about 6.667, bar position 40 gives round(6.0) = 6.
						int unscaledVolume = (int) Math.round(scaledVolume / volumeStepScale);

						if (unscaledVolume != lastVolumeLevel) {
							lastVolumeLevel = unscaledVolume;

							if (volumeController != null) {
								volumeController.setVolume(unscaledVolume);
							}
						}
					}
				}
			});

			// Keeps the bar in step with volume changes made elsewhere, such as hardware keys,
			// using the same scale; volume 6 maps to round(40.0) = 40.
			volumeListener = new VolumeController.VolumeChangeListener() {

				@Override
				public boolean onVolumeChange(final int currentVolume) {
					lastVolumeLevel = currentVolume;
					volumeBar.setProgress((int) Math.round(currentVolume * volumeStepScale));
					return true;
				}
			};

			// A tap on the overlay background drops any pending auto-hide and toggles; the
			// animation end re-arms the timer when playing.
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					handler.removeMessages(MSG_AUTOHIDE);
					toggleWithAnimation();
				}
			});

			overlayShowAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_show);
			overlayHideAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.overlay_controls_hide);

			// Both animations share the start callback that locks input; each end callback unlocks
			// it.
			overlayHideAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					onOverlayAnimationStarted();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onOverlayHideAnimationEnded();
				}
			});

			overlayShowAnimation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					onOverlayAnimationStarted();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					onOverlayShowAnimationEnded();
				}
			});
		}
	}

	/**
	 * Blocks toggles and swallows touches until the matching end callback runs.
	 */
	void onOverlayAnimationStarted() {
		isAnimating = true;
		touchInputEnabled = false;
	}

	/**
	 * Animations do not change view visibility, so the hidden state is applied only here. A
	 * follow-up view outside the auto-hide list is hidden separately.
	 */
	void onOverlayHideAnimationEnded() {
		applyVisibility(View.INVISIBLE);

		if (followUpView != null && !config.followUp.autoHide) {
			followUpView.setVisibility(View.INVISIBLE);
		}

		isAnimating = false;

		if (isPlaying) {
			startAutohide();
		}

		touchInputEnabled = true;
	}

	/**
	 * After showing, a playing overlay arms the hide timer; a paused one also reveals a
	 * non-auto-hide follow-up view, which appears only while paused.
	 */
	void onOverlayShowAnimationEnded() {
		applyVisibility(View.VISIBLE);

		isAnimating = false;

		if (isPlaying) {
			startAutohide();
		} else {
			if (followUpView != null && !config.followUp.autoHide) {
				followUpView.setVisibility(View.VISIBLE);
			}
		}

		touchInputEnabled = true;
	}

	/**
	 * A null config stores nulls and builds nothing.
	 */
	public void setConfiguration(OverlayConfig config, OverlayAttributeProvider attributeProvider) {
		this.config = config;
		this.attributeProvider = attributeProvider;

		if (config != null) {
			initOverlayComponents();
		}
	}

	/**
	 * Each section either shows its view and optionally registers it for auto-hide, or sets it
	 * GONE with setWillNotDraw(true). The navigation and label sections call attributeProvider
	 * without a null check.
	 */
	private void initOverlayComponents() {
		if (config.navigation != null) {
			navigationBar.setVisibility(View.VISIBLE);
			navigationBar.setTitle(attributeProvider.getOverlayAttribute(config.navigation.titleProperty));

			if (config.navigation.autoHide) {
				autoHideComponents.add(navigationBar);
			}
		} else {
			navigationBar.setVisibility(View.GONE);
			navigationBar.setWillNotDraw(true);
		}

		if (config.volume != null) {
			volumeControls.setVisibility(View.VISIBLE);

			if (config.volume.autoHide) {
				autoHideComponents.add(volumeControls);
			}
		} else {
			volumeControls.setVisibility(View.GONE);
			volumeControls.setWillNotDraw(true);
		}

		if (config.controls != null) {
			playerControls.setVisibility(View.VISIBLE);

			// Any button setting other than HIDDEN shows the buttons.
			switch (config.controls.buttonSetting) {
				case HIDDEN:
					playerButtons.setVisibility(View.GONE);
					playerButtons.setWillNotDraw(true);
					break;
				default:
					playerButtons.setVisibility(View.VISIBLE);
			}

			// DISABLED keeps the bar visible as a progress indicator but undraggable, with a
			// transparent thumb; HIDDEN removes the whole seek row, time labels included.
			switch (config.controls.seekbarSetting) {
				case DISABLED:
					seekBar.setVisibility(View.VISIBLE);
					seekBar.setEnabled(false);
					seekBar.setThumb(new ColorDrawable(android.graphics.Color.TRANSPARENT));
					break;
				case HIDDEN:
					seekControls.setVisibility(View.GONE);
					seekControls.setWillNotDraw(true);
					break;
				default:
					seekBar.setVisibility(View.VISIBLE);
					break;
			}

			if (config.controls.autoHide) {
				autoHideComponents.add(playerControls);
			}
		} else {
			playerControls.setVisibility(View.GONE);
			playerControls.setWillNotDraw(true);
		}

		if (config.followUp != null) {
			boolean useDefaultFollowUp = false;
			ViewStub followUpStub = (ViewStub) findViewById(R.id.followup_dialog);

			// POPUP with an image gets the full popup. POPUP without an image, and every other
			// type, get the simple layout; useDefaultFollowUp is true only in the POPUP fallback.
			switch (config.followUp.type) {
				case POPUP: {
					File followUpThumbPath = null;

					if (attributeProvider != null) {
						followUpThumbPath = attributeProvider.getFollowUpImagePath();
					}

					if (followUpThumbPath != null) {
						followUpStub.setLayoutResource(R.layout.followup_dialog);
						followUpView = followUpStub.inflate();

						if (config.followUp != null
								&& config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
							ImageView previewImage = (ImageView) followUpView.findViewById(R.id.followup_preview_image);

							// Picasso loads the image file asynchronously into the preview.
							Picasso.with(getContext())
									.load(followUpThumbPath)
									.into(previewImage);

							String followUpTitle = attributeProvider.getFollowUpTitle();
							if (followUpTitle == null) {
								followUpTitle = "";
							}
							TextView previewName = (TextView) followUpView.findViewById(R.id.followup_preview_name);
							previewName.setText(followUpTitle);
						}
						break;
					}

					// no preview image available, fall back to the minimal follow-up
					followUpStub.setLayoutResource(R.layout.simple_follow_up);
					followUpView = followUpStub.inflate();
					useDefaultFollowUp = true;
					break;
				}
				default:
					// setup the minimal follow-up w/o preview image
					followUpStub.setLayoutResource(R.layout.simple_follow_up);
					followUpView = followUpStub.inflate();
					break;
			}

			initializeFollowUpDialog(useDefaultFollowUp);

			// An auto-hide follow-up fades with the other components; otherwise it starts
			// invisible and is shown only by a show animation ending while paused.
			if (config.followUp.autoHide) {
				autoHideComponents.add(followUpView);
			} else {
				followUpView.setVisibility(View.INVISIBLE);
			}
		}

		// Each label config yields a bold TextView in either the auto-hide or the static
		// container. A container becomes visible only if it received a label, and only the
		// auto-hide container joins the fade list.
		if (config.labels != null) {
			ViewGroup autohideLabelsContainer = (ViewGroup) overlayContainer.findViewById(R.id.overlay_autohide_labels);
			ViewGroup staticLabelsContainer = (ViewGroup) overlayContainer.findViewById(R.id.overlay_static_labels);
			Context context = getContext();

			for (OverlayConfig.OverlayLabelConfig labelCfg : config.labels) {
				TextView newLabel = new TextView(context);
				newLabel.setTypeface(Typeface.DEFAULT_BOLD);
				newLabel.setMaxLines(labelCfg.maxLines);
				newLabel.setTextColor(labelCfg.color);

				// setTextSize(float) interprets these values as scaled pixels.
				switch (labelCfg.size) {
					case MINI:
						newLabel.setTextSize(10f);
						break;
					case NORMAL:
						newLabel.setTextSize(18f);
						break;
					case LARGE:
						newLabel.setTextSize(28f);
						break;
					case JUMBO:
						newLabel.setTextSize(38f);
						break;
				}

				newLabel.setText(attributeProvider.getOverlayAttribute(labelCfg.attributeName));

				if (labelCfg.autoHide) {
					autohideLabelsContainer.addView(newLabel);
				} else {
					staticLabelsContainer.addView(newLabel);
				}
			}

			if (autohideLabelsContainer.getChildCount() > 0) {
				autohideLabelsContainer.setVisibility(View.VISIBLE);
				autoHideComponents.add(autohideLabelsContainer);
			}

			if (staticLabelsContainer.getChildCount() > 0) {
				staticLabelsContainer.setVisibility(View.VISIBLE);
			}
		}

		/* start with the auto-hide components hidden */
		applyVisibility(View.INVISIBLE);
	}

	public void setDetailText(final String detailText) {
		navigationBar.setDetailText(detailText);
	}

	/**
	 * Detaches the listener from the previous controller before attaching to the new one. A
	 * maximum of 15 gives 100 bar positions and a scale of about 6.667; a maximum of 200 gives 200
	 * positions and a scale of 1.0. A null controller leaves the bar as it was.
	 */
	public void setVolumeController(VolumeController volumeController) {
		if (this.volumeController != null) {
			/* notify old volume controller to remove our listener */
			this.volumeController.removeVolumeChangeListener(volumeListener);
		}

		this.volumeController = volumeController;

		if (this.volumeController != null) {
			int actualVolumeSteps = this.volumeController.getMaxVolume();
			int steps = Math.max(actualVolumeSteps, MIN_VOLUME_STEPS);
			volumeStepScale = (double) steps / actualVolumeSteps;
			lastVolumeLevel = this.volumeController.getVolume();
			volumeBar.setMax(steps);
			volumeBar.setProgress((int) Math.round(lastVolumeLevel * volumeStepScale));
			this.volumeController.addVolumeChangeListener(volumeListener);
		}
	}

	public void setPlayDuration(int playDuration) {
		this.playDuration = playDuration;
		this.seekBar.setMax(playDuration);
	}

	public void setTogglePlayListener(OnTogglePlayListener togglePlayListener) {
		this.togglePlayListener = togglePlayListener;
	}

	public void setSeekListener(OnSeekListener seekListener) {
		this.seekListener = seekListener;
	}

	public void setOnPlaybackSkippedListener(OnPlaybackSkippedListener listener) {
		this.playbackSkippedListener = listener;
	}

	public void setOnPlaybackCancelledListener(OnPlaybackCancelledListener listener) {
		this.playbackCancelledListener = listener;
	}

	public void setOnPlaybackRestartedListener(OnPlaybackRestartedListener listener) {
		this.playbackRestartedListener = listener;
	}

	/**
	 * The play button exists in both follow-up layouts; the preview image, close and repeat
	 * buttons exist only in the popup layout, so they are wired only there.
	 */
	private void initializeFollowUpDialog(final boolean useDefaultFollowUp) {
		OnClickListener goToNextListener = new OnClickListener() {
			public void onClick(View v) {
				if (playbackSkippedListener != null) {
					playbackSkippedListener.onPlaybackSkipped();
				}
			}
		};

		followUpView.findViewById(R.id.followup_play_button).setOnClickListener(goToNextListener);

		if (!useDefaultFollowUp
				&& config.followUp.type == OverlayConfig.FollowUpType.POPUP) {
			followUpView.findViewById(R.id.followup_preview_image).setOnClickListener(goToNextListener);
			// Close toggles the whole overlay, not just the follow-up view.
			followUpView.findViewById(R.id.followup_close_button).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					toggleWithAnimation();
				}
			});
			followUpView.findViewById(R.id.followup_repeat_button)
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Hiding happens only when a restart listener is set.
							if (playbackRestartedListener != null) {
								hide();
								playbackRestartedListener.onPlaybackRestarted();
							}
						}
					});
		}
	}

	/**
	 * Acts only on a real change. With no controls config, or buttons HIDDEN, the state is
	 * recorded but neither the icon nor the auto-hide timer changes.
	 */
	public void setIsPlaying(final boolean isPlaying) {
		if (this.isPlaying != isPlaying) {
			this.isPlaying = isPlaying;

			if (config.controls != null
					&& config.controls.buttonSetting != OverlayConfig.ControlsButtonSetting.HIDDEN) {
				if (isPlaying) {
					togglePlayButton.setText(R.string.icon_pause);
					togglePlayButton.setContentDescription(getResources().getString(
							R.string.describe_player_pause));
					startAutohide();
				} else {
					togglePlayButton.setText(R.string.icon_play);
					togglePlayButton.setContentDescription(getResources().getString(
							R.string.describe_player_play));
					handler.removeMessages(MSG_AUTOHIDE);
				}
			}
		}
	}

	/**
	 * The overlay reappears only if a follow-up view exists and its config asks for auto-show.
	 */
	public void onPlaybackCompleted() {
		setIsPlaying(false);

		if (followUpView != null) {
			if (config.followUp.autoShow) {
				show();
			}
		}
	}

	public boolean isVisible() {
		return isVisible;
	}

	/**
	 * Posts through the handler, so it can be called from another thread; time labels update only
	 * when updateTimeLine is true.
	 */
	protected void updateProgress(final int currentPosition, final boolean updateTimeLine) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				seekBar.setProgress(currentPosition);

				if (updateTimeLine) {
					updateTimeDisplay(currentPosition);
				}
			}
		});
	}

	/**
	 * Ignored during an animation or when already hidden; show() mirrors this for the visible
	 * case.
	 */
	public void hide() {
		if (!isAnimating && isVisible) {
			toggleWithAnimation();
		}
	}

	public void show() {
		if (!isAnimating && !isVisible) {
			toggleWithAnimation();
		}
	}

	/**
	 * The direction comes from isVisible, which changes only when the animation ends. The override
	 * learns the target visibility before the animation starts, and the same Animation instance
	 * runs on every auto-hide view.
	 */
	private void toggleWithAnimation() {
		if (!isAnimating) {
			if (inputOverride != null && inputOverride.isEnabled()) {
				inputOverride.onToggleOverlay(!isVisible);
			}

			Animation overlayAnimation;

			if (isVisible) {
				overlayAnimation = overlayHideAnimation;
			} else {
				overlayAnimation = overlayShowAnimation;
			}

			for (View componentView : autoHideComponents) {
				componentView.startAnimation(overlayAnimation);
			}

			// A non-auto-hide follow-up view is animated only while paused, matching
			// onOverlayShowAnimationEnded.
			if (!isPlaying && followUpView != null) {
				if (!config.followUp.autoHide) {
					followUpView.startAnimation(overlayAnimation);
					overlayContainer.requestLayout();
				}
			}

			if (!visibilityHackApplied) {
				/* trigger a one-time re-layout of the overlay */
				overlayContainer.requestLayout();
				visibilityHackApplied = true;
			}
		}
	}

	/**
	 * Unlinks the previous override so it no longer refers to this overlay.
	 */
	public void setInputOverride(InputOverride operationOverride) {
		if (inputOverride != null) {
			inputOverride.setPlayerOverlay(null);
		}

		inputOverride = operationOverride;

		if (inputOverride != null) {
			inputOverride.setPlayerOverlay(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean consumeEvent = !touchInputEnabled ||
				(!isVisible && !isAnimating
						&& inputOverride != null
						&& inputOverride.isEnabled()
						&& inputOverride.onTouchEvent(event));

		return consumeEvent || super.onTouchEvent(event);
	}

	/**
	 * INVISIBLE, not GONE, keeps the layout space, and isVisible is true only for VISIBLE.
	 */
	private void applyVisibility(final int visibility) {
		for (View componentView : autoHideComponents) {
			componentView.setVisibility(visibility);
		}

		isVisible = (visibility == View.VISIBLE);
	}

	/**
	 * Does nothing while hidden; removing before sending restarts the three-second countdown.
	 */
	public void startAutohide() {
		if (isVisible) {
			handler.removeMessages(MSG_AUTOHIDE);
			// this override is required because we are potentially resetting a timeout
			handler.sendMessageDelayed(handler.obtainMessage(MSG_AUTOHIDE), FADE_DELAY);
		}
	}

	/**
	 * Elapsed 75,500 ms of 200,000 shows "01:15" and "-02:04". Minutes wrap modulo 60, so
	 * 3,725,000 ms shows "02:05".
	 */
	private void updateTimeDisplay(final int elapsedTimeMillis) {
		StringBuilder sb = new StringBuilder(6);
		sb.append(String.format("%02d:%02d", (elapsedTimeMillis / 1000 / 60) % 60, (elapsedTimeMillis / 1000) % 60));
		elapsedTime.setText(sb.toString());
		sb.setLength(0);
		sb.append(String.format("-%02d:%02d", ((playDuration - elapsedTimeMillis) / 1000 / 60) % 60,
				((playDuration - elapsedTimeMillis) / 1000) % 60));
		remainingTime.setText(sb.toString());
	}

	/**
	 * Drops the pending hide and clears isAnimating, so show() and hide() after reattachment are
	 * not refused by a stale flag.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		isAnimating = false;
		handler.removeMessages(MSG_AUTOHIDE);
	}
}
