package de.ixlavan.sophia;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.audio.VolumeController;
import de.ixlavan.sophia.fragment.VolumeDialogFragment;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * Base of most activities: the volume keys change the media volume and show it in a
 * {@link VolumeDialogFragment}. In museum mode the navigation bar shows the battery level.
 */
public abstract class VolumeControlledActivity extends FragmentActivity
{
    private static final String VOLUME_DIALOG_TAG = "VolumeControlledActivity.volumeDialog";

    /** The layout's navigation bar, <em>null</em> when it has none. */
    protected NavigationBar navigationBar;
    private VolumeController volumeController;


    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        navigationBar = (NavigationBar) findViewById(R.id.navigation_bar);
        if (navigationBar != null && AppState.inMuseumMode(this)) {
            displayBattery();
        }
    }


    /**
     * Hides the status bar. Call before super.onCreate.
     */
    protected void forceFullscreen()
    {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    /**
     * Shows the battery level on the navigation bar's right button, as the fullscreen mode hides
     * the status bar.
     */
    protected void displayBattery()
    {
        if (navigationBar != null) {
            final Intent battery =
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery != null) {
                final int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                final int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                ((TextView) navigationBar.getRightButton()).setText(level * 100 / scale + "%");
            }
            navigationBar.setButtonVisibility(NavigationBar.RIGHT, true);
        }
    }


    /**
     * @param name  the string's name; dots stand for underscores in the resource name.
     * @return  the string resource of that name, or the name itself when there is none.
     */
    public String getString(String name)
    {
        final int id = getResources().getIdentifier(name.replace('.', '_'), "string",
            getPackageName());
        return id != 0 ? getString(id) : name;
    }


    protected VolumeController getVolumeController()
    {
        if (volumeController == null) {
            volumeController = new VolumeController(this);
        }
        return volumeController;
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            final VolumeController controller = getVolumeController();
            controller.setVolume(
                controller.getVolume() + (keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1));
            showVolume(controller.getVolume(), controller.getMaxVolume());
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Updates the volume dialog that is showing, or shows a new one.
     */
    private void showVolume(int volume, int maxVolume)
    {
        VolumeDialogFragment dialog = (VolumeDialogFragment)
            getSupportFragmentManager().findFragmentByTag(VOLUME_DIALOG_TAG);
        if (dialog != null) {
            dialog.updateVolume(volume);
        }
        else {
            final Bundle args = new Bundle();
            args.putInt(VolumeDialogFragment.CURRENT_VOLUME, volume);
            args.putInt(VolumeDialogFragment.MAX_VOLUME, maxVolume);
            dialog = new VolumeDialogFragment();
            dialog.setArguments(args);
            dialog.showNow(getSupportFragmentManager(), VOLUME_DIALOG_TAG);
            // The dialog has the key focus now: its volume keys come back here.
            dialog.getDialog().setOnKeyListener((d, code, event) ->
                (code == KeyEvent.KEYCODE_VOLUME_UP || code == KeyEvent.KEYCODE_VOLUME_DOWN)
                && (event.getAction() != KeyEvent.ACTION_DOWN || onKeyDown(code, event)));
        }
    }

} // end: class VolumeControlledActivity
