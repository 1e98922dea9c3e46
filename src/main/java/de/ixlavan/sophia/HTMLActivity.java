/*
 * Shows one HTML file from a content package inside a tab of a SOPHiATabbedActivity parent, using
 * the best-matching package the content service offers while the requested one is not installed.
 * onCreate reads the tab extras, adds the fragment on first creation and binds the content service
 * through the parent. Each connection, and each later resume, runs verifyContentAvailability,
 * which decides whether to load the fragment now and whether to start a silent upgrade through the
 * installer service. When the installer reports completion, the fragment is reloaded from the
 * installed package and installer and connectivity resources are released.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

import java.io.File;

/**
 * An {@link Activity} that can display an HTML file from the SACO {@link ContentService}.
 * The following fields must be supplied in its incoming intent:
 * <ul>
 * <li>{@link #TAB_NAME} the name of the tab hosting this activity.
 * <li>{@link #TAB_TITLE} the title of the tab; it will be displayed in the top bar.
 * <li>{@link #HTML_TAB_CONTENT} the {@link AppConfig.TabContent} for which to display HTML
 *     content.
 * <li>{@link #HTML_FILE_NAME} the name of the HTML file to display.
 *  </ul>
 */
public class HTMLActivity extends VolumeControlledActivity implements SOPHiATabbedActivity.BackButtonHandler,
                                                                      HTMLFragment.HistoryChangedListener
{
    public static final String TAB_NAME          = "HTMLActivity.tabName";
    public static final String TAB_TITLE         = "HTMLActivity.tabTitle";
    public static final String HTML_TAB_CONTENT  = "HTMLActivity.htmlTabContent";
    public static final String HTML_FILE_NAME    = "HTMLActivity.htmlFileName";
    /**
     * Optional extra; its string is copied unchanged into the fragment arguments, and null is
     * passed on as null.
     */
    public static final String HTML_LINK_BEHAVIOUR = "HTMLActivity.linkBehaviour";
    
    private static final String LOG_TAG          = "HTMLActivity";
    private static final String HTML_FRAGMENT_TAG = "htmlFragment";
    /**
     * Saved-state keys for the three flags, so a recreated activity neither reloads a page it
     * already shows nor loses the outdated marker.
     */
    private static final String IS_DISPLAYING_OUTDATED_CONTENT =
        "HTMLActivity.isDisplayingOutdatedContent";
    private static final String IS_VIEW_INITIALIZED = "HTMLActivity.isViewInitialized";
    private static final String IS_DISPLAYING_BACK_BUTTON = "HTMLActivity.isDisplayingBackButton";
    
    /**
     * True once a check has run in the current resumed period; onPause resets it so the next
     * onResume checks again.
     */
    private boolean                                       contentVerified;
    /**
     * Non-null exactly while registered, so every unregister also sets it back to null.
     */
    private ConnectivityBroadcastReceiver                 connectivityReceiver;
    /**
     * Created lazily by startSilentUpgrade and reused for later upgrade calls;
     * unbindInstallerService drops it, so a new upgrade gets a fresh monitor.
     */
    private InstallerMonitor                              installerMonitor;
    /**
     * Set once the fragment has been given a URI; until then back presses are not passed to the
     * fragment.
     */
    private boolean                                       isViewInitialized;
    /**
     * True while the requested content is not installed, whether a fallback package or nothing is
     * shown, so an install that finishes later triggers a reload.
     */
    private boolean                                       isDisplayingOutdatedContent;
    private boolean                                       isDisplayingBackButton;
    private AppConfig.TabContent                          tabContent;
    private String                                        tabName;
    private String                                        tabTitle;
    /**
     * Null when the intent carries no tab content, and again after onDestroy.
     */
    private LocalServiceConnection<ContentService>         contentServiceConnection;
    private InstallerService.InstallerServiceConnection    installerServiceConnection;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tabName = getIntent().getStringExtra(TAB_NAME);
        tabTitle = getIntent().getStringExtra(TAB_TITLE);
        // A missing or invalid bundle gives null, and then nothing else is set up: no fragment, no
        // binding, only the error log.
        tabContent =
            AppConfig.TabContent.fromBundle(getIntent().getBundleExtra(HTML_TAB_CONTENT));
        if (tabContent != null) {
                HTMLFragment fragment;
            // The fragment is added only on first creation; after recreation the fragment manager
            // restores it under the same tag.
            if (savedInstanceState == null) {
                fragment = new HTMLFragment();
                // An empty bundle, so initHTMLFragment can later fill getArguments() without a
                // null check.
                fragment.setArguments(new Bundle());
                getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, HTML_FRAGMENT_TAG).commit();
            }
            else {
                // With isViewInitialized restored as true and content still installed,
                // verifyContentAvailability keeps the restored page instead of reloading it.
                isDisplayingOutdatedContent =
                    savedInstanceState.getBoolean(IS_DISPLAYING_OUTDATED_CONTENT);
                isViewInitialized = savedInstanceState.getBoolean(IS_VIEW_INITIALIZED);
                isDisplayingBackButton =
                    savedInstanceState.getBoolean(IS_DISPLAYING_BACK_BUTTON);
            }
            contentServiceConnection =
                new LocalServiceConnection<ContentService>(
                new ServiceConsumer<ContentService> () {
                @Override
                public void onServiceConnected(ContentService service)
                { verifyContentAvailability(service); }
                @Override
                public void onServiceDisconnected() { }
            });
            // The service is bound through the parent, so getParent() must not be null; onDestroy
            // unbinds through the same parent.
            Activity parent = getParent();
            parent.bindService(new Intent(this, ContentService.class),
                               contentServiceConnection, BIND_AUTO_CREATE);
            // Registers for back-button dispatch under the tab name; onDestroy removes the handler
            // under the same name.
            if (tabName != null) {
                ((SOPHiATabbedActivity)parent).addBackButtonHandler(tabName, this);
            }
        }
        else {
            Log.e(LOG_TAG, "You must supply a valid tab content");
        }
       
    } // end: onCreate()
    
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // The title bar belongs to the parent, so the tab title is set again on every resume.
        getParent().setTitle(tabTitle);
        // The first check runs from onServiceConnected. This repeats it on later resumes, once the
        // service is already connected. Without tab content there is no connection.
        if (! contentVerified && contentServiceConnection != null && contentServiceConnection.isConnected()) {
            verifyContentAvailability(contentServiceConnection.getService());
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean(IS_DISPLAYING_OUTDATED_CONTENT, isDisplayingOutdatedContent);
        outState.putBoolean(IS_VIEW_INITIALIZED, isViewInitialized);
        outState.putBoolean(IS_DISPLAYING_BACK_BUTTON, isDisplayingBackButton);
    }

    
    @Override
    protected void onPause()
    {
        super.onPause();
        contentVerified = false;
        // Connectivity is not watched while paused; a later verification re-registers the receiver
        // through the repeated installer check.
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
    
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (contentServiceConnection != null) {
            getParent().unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
        // Also clears the installer monitor, so no upgrade callback keeps referring to this
        // activity.
        unbindInstallerService();
        if (tabName != null) {
            ((SOPHiATabbedActivity)getParent()).removeBackButtonListener(tabName);
        }
    }
    
    
    private void bindToInstallerService()
    {
        // Binds only once, so repeated verifications never open a second connection. Once bound,
        // the connected callback does not run again, so its check is repeated here; this also
        // registers the connectivity receiver again after a pause.
        if (installerServiceConnection == null) {
            installerServiceConnection = new InstallerService.InstallerServiceConnection(
                new ServiceConsumer<InstallerService>() {
                @Override
                public void onServiceConnected(InstallerService service)
                { onInstallerServiceConnected(); }
                @Override
                public void onServiceDisconnected() { }
            });
            getParent().bindService(new Intent(this, InstallerService.class),
                                    installerServiceConnection, BIND_AUTO_CREATE);
        }
        else if (installerServiceConnection.isConnected()) {
            onInstallerServiceConnected();
        }
    }
    
    
    private void unbindInstallerService()
    {
        // Cleared even when no connection exists, so the next startSilentUpgrade builds a new
        // monitor.
        installerMonitor = null;
        if (installerServiceConnection != null) {
            Activity parent = getParent();
            parent.unbindService(installerServiceConnection);
            installerServiceConnection = null;
        }
    }
    
    
    /**
     * @return  the HTML fragment displaying the content of the HTML file linked by
     *          {@link #HTML_FILE_NAME}
     */
    private HTMLFragment getHTMLFragment()
    {
        return (HTMLFragment)getSupportFragmentManager().findFragmentByTag(HTML_FRAGMENT_TAG);
    }
    
        
    /**
     * Requires the tagged fragment to exist, as added in onCreate or restored by the fragment
     * manager.
     */
    private void initHTMLFragment(final String htmlURI)
    {
        final HTMLFragment fragment = getHTMLFragment();
        final Bundle args = fragment.getArguments();
        args.putString(HTMLFragment.HTML_URI, htmlURI);
        args.putString(HTMLFragment.HTML_LINK_BEHAVIOUR,
                getIntent().getStringExtra(HTML_LINK_BEHAVIOUR));
        // runOnUiThread runs the reload at once on the UI thread and otherwise posts it; this path
        // can be reached from the installer monitor callback.
        runOnUiThread(new Runnable() { @Override public void run()
        {
            fragment.initFromArguments();
        }});
        // Set right away, before a posted reload has run, so a repeated verification does not load
        // the fragment twice.
        isViewInitialized = true;
    }
    
    
    private void initAndReleaseResources()
    {
        final String htmlFileUri =
            Uri.fromFile(new File(
                contentServiceConnection.getService().getContentPath(
                tabContent.getContentIdentifier()),
                getIntent().getStringExtra(HTML_FILE_NAME)))
            .toString();
        initHTMLFragment(htmlFileUri);
        // Once the requested content is shown, neither the installer nor the network receiver is
        // needed any more.
        unbindInstallerService();
        if (connectivityReceiver != null) {
            unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }
    
    
    /**
     * Method called the first time we connect to the local content service and on each resume
     * of this activity for the first time (following an pause).
     */
    protected void verifyContentAvailability(ContentService contentService)
    {
        final ContentIdentifier contentIdentifier = tabContent.getContentIdentifier();
        final ContentState contentState = contentService.getContentState(contentIdentifier);
        String htmlFileUri = null;
        ContentIdentifier displayedContent = null;
        // Installed content is loaded only if nothing was shown yet or a fallback was shown;
        // otherwise the current page and its history stay.
        if (contentState == ContentState.INSTALLED) {
            if (! isViewInitialized || isDisplayingOutdatedContent) {
                initAndReleaseResources();
            }
            isDisplayingOutdatedContent = false;
        }
        else {
            // Not installed: ask the service for the closest available package; null means nothing
            // usable exists.
            displayedContent = contentService.findBestMatch(contentIdentifier);
            // A fallback is loaded only for the first display; a view that is already initialised
            // keeps its page.
            if (! isViewInitialized
            && displayedContent != null) {
                final String displayedContentPath = contentService.getContentPath(
                    displayedContent);
                htmlFileUri =
                    Uri.fromFile(new File(displayedContentPath,
                        getIntent().getStringExtra(HTML_FILE_NAME)))
                    .toString();
                initHTMLFragment(htmlFileUri);
            }
            // An upgrade is pursued when the tab is hidden or no fallback exists; a visible tab
            // with a fallback releases the installer instead.
            if (tabContent.isHidden
            || displayedContent == null) {
                bindToInstallerService();
            }
            else {
                unbindInstallerService();
            }
            isDisplayingOutdatedContent = true;
            // Only the stored flag is cleared here; the parent's button is changed only through
            // setBackButtonVisibility.
            isDisplayingBackButton = false;
        }
        contentVerified = true;
    } // end: verifyContentAvailability()
    
    
    private void onInstallerServiceConnected()
    {
        // The state is read again because it may have changed while the installer service was
        // binding.
        final ContentState contentState =
            contentServiceConnection.getService().getContentState(
                tabContent.getContentIdentifier());
        // AVAILABLE and DEPLOYING upgrade at once, UNAVAILABLE waits for a network, and any other
        // state, such as INSTALLED, does nothing.
        switch (contentState) {
        case AVAILABLE :
        case DEPLOYING :
            startSilentUpgrade();
            break;
        case UNAVAILABLE :
            checkConnectionState();
            break;
        }
    }
    
    
    private void checkConnectionState()
    {
        // With only a mobile connection and allowWWANDownload false, nothing happens and no
        // receiver is registered.
        if (ConnectivityBroadcastReceiver.hasConnection(this)) {
            if (tabContent.allowWWANDownload) {
                startSilentUpgrade();
            }
            else if (ConnectivityBroadcastReceiver.hasWifiConnection(this)) {
                startSilentUpgrade();
            }
        }
        else {
            // Without any connection, one receiver is registered; it stays until onPause or
            // initAndReleaseResources removes it.
            if (connectivityReceiver == null) {
                connectivityReceiver = new ConnectivityBroadcastReceiver() {
                    @Override
                    public void onConnectionStateChanged(boolean isConnected)
                    {
                        // Loss of connection is ignored; only a new connection repeats the check.
                        if (isConnected) {
                            checkConnectionState();
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                registerReceiver(connectivityReceiver, filter);
            }
        }
    }
    
    
    private void startSilentUpgrade()
    {
        // Requires a connected installer service; callers reach this only from the installer's
        // connected path.
        final InstallerService installerService = installerServiceConnection.getService();
        if (installerMonitor == null) {
            installerMonitor = new InstallerMonitorAdapter() {
                @Override public void onInstallerStateChanged(Installer installer,
                        Installer.InstallerState state)
                {
                    // Only COMPLETE is acted on; the outdated flag is cleared before the installed
                    // file is loaded and resources are released.
                    if (state == Installer.InstallerState.COMPLETE) {
                        isDisplayingOutdatedContent = false;
                        initAndReleaseResources();
                    }
                }
            };
        }
        installerService.upgradeSilently(tabContent, installerMonitor);
    }
    
    
    private void setBackButtonVisibility(boolean visible)
    {
        // Stored so isDisplayingBackButton reports it and it survives recreation.
        isDisplayingBackButton = visible;
        ((SOPHiATabbedActivity) getParent()).setBackButtonVisible(visible);
    }
    
    
    @Override
    public boolean handleBackButtonPressed()
    {
        // The short-circuit keeps an uninitialised fragment from being asked; false leaves the
        // back press to the parent.
        return isViewInitialized && getHTMLFragment().navigateBack();
    }
    
    
    @Override
    public boolean isDisplayingBackButton()
    {
        return isDisplayingBackButton;
    }
    
    
    @Override
    public void onHistoryChanged(boolean canGoBack)
    {
        // The fragment reports whether its history allows going back, and the parent's back button
        // follows.
        setBackButtonVisibility(canGoBack);
    }


    /**
     * Back is forwarded to the tab host instead of finishing this tab's activity.
     */
    @Override
    public void onBackPressed()
    {
        ((SOPHiATabbedActivity)getParent()).onBackPressed();
    }
    
    
    /**
     * Null when the intent had no tab content or after onDestroy.
     */
    public ContentService getContentService()
    {
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }

} // end: class HTMLActivity
