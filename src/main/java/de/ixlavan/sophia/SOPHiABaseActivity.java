/*
 * Base for single-screen document activities built on SOPHiADocumentActivity. It shows the left
 * navigation button unless a hide flag is set; the flag comes from the intent on first creation
 * and from saved state afterwards. If the content service does not know the document, it restarts
 * SOPHiAndroidActivity in a fresh task. A double tap on the battery view opens admin
 * authentication, and museum mode forces fullscreen.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.widget.DoubleTapListener;
import de.ixlavan.sophia.widget.NavigationBar;

/**
 * Abstract base class for SOPHiA simple (single-level) activities.
 */
public abstract class SOPHiABaseActivity extends SOPHiADocumentActivity
{
    /** If extra is <code>true</code>, the left navigation button won't be visible. */
    public static final String EXTRA_HIDE_NAVIGATION_BACK = "SOPHiABaseActivity.hideNavigationBack";
    
    /**
     * False by default, so the left button shows unless the intent or a subclass hides it.
     */
    private boolean hideBackButton;


    /**
     * Only stores the flag; it takes effect on the next updateNavigationLeftButton call, for
     * example from setContentView.
     */
    protected void setHideBackButton(boolean hide)
    {
        hideBackButton = hide;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if (AppState.inMuseumMode(this)) {
            forceFullscreen();
        }
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // First creation reads the intent extra; recreation reads the value saved under the
            // same key.
            hideBackButton = getIntent().getBooleanExtra(EXTRA_HIDE_NAVIGATION_BACK, false);
        }
        else {
            hideBackButton = savedInstanceState.getBoolean(EXTRA_HIDE_NAVIGATION_BACK);
        }
    }
    
    
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        // The button is updated only when a navigation bar exists after the layout is set.
        if (navigationBar != null) {
            updateNavigationLeftButton();
        }
    }
    
    
    @Override
    public void onServiceConnected(ContentService service)
    {
        final Document document = service.getDocument(getDocumentIdentifier());
        // A missing document restarts the app entry activity; NEW_TASK with CLEAR_TASK drops the
        // existing task's activities.
        if (document == null) {
            startActivity(new Intent(this, SOPHiAndroidActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(EXTRA_HIDE_NAVIGATION_BACK, hideBackButton);
    }
    
    
    /**
     * Sets the left navigation button visible or invisible, depending on {@link #hideBackButton}.
     */
    protected void updateNavigationLeftButton()
    {
        // Visible exactly when the hide flag is false.
        navigationBar.setButtonVisibility(NavigationBar.LEFT, ! hideBackButton);
    }


    /**
     * We also install a double tap listener to display the admin authentication
     * activity.
     */
    @Override
    protected void displayBattery()
    {
        super.displayBattery();
        // The listener is added only when a navigation bar exists; its right button serves as the
        // battery view.
        if (navigationBar != null) {
            final View batteryView = navigationBar.getRightButton();
            batteryView.setOnTouchListener(new DoubleTapListener(this) {
                @Override public boolean onDoubleTap()
                {
                    startActivity(new Intent(SOPHiABaseActivity.this,
                        AdminAuthenticationActivity.class));
                    // Returning true marks the double tap as handled.
                    return true;
                }
            });
        }
    } // end: displayBattery()
    
} // end: class SOPHiABaseActivity
