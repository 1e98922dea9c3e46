/*
 * Builds one tab per configured entry once the bound ContentService connects, and adds a
 * navigation bar with back and settings buttons. Each tab is a child activity that shows either an
 * HTML page or an embedded document. Each tab switch updates a most-recent-first history, which
 * the back button walks after the current tab's BackButtonHandler has had a chance to consume the
 * press. Tabs whose document must be opened by keypad are shown only while their content is
 * installed. That check runs again on each resume after a pause and when document availability
 * changes. The current tab name and bar visibility are kept in the saved instance state.
 */
package de.ixlavan.sophia;

import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TabHost;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.ConnectivityBroadcastReceiver;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.ResourceUtil;
import de.ixlavan.sophia.util.TabActivityPermissionsWorkaround;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.TabBarIndicator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SOPHiATabbedActivity extends TabActivity {

    /**
     * Bundle keys for the selected tab tag and for the visibility of the navigation bar and tab
     * widget.
     */
    private static final String STATE_CURRENT_TAB = "SOPHiATabbedActivity.currentTab";
    private static final String NAVIGATION_VISIBLE = "SOPHiATabbedActivity.navigationVisible";
    private static final String TABS_VISIBLE = "SOPHiATabbedActivity.tabsVisible";
    private NavigationBar navBar;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private String currentTabName;
    /**
     * Set by onPause so that the next onResume rechecks keypad tab availability; it is false on
     * the first resume, when initTabLayout has not necessarily run yet.
     */
    private boolean needContentCheck;
    private AppConfig config;
    /**
     * Handlers keyed by tab name; addBackButtonHandler keeps the first one registered for a name.
     */
    private Map<String, BackButtonHandler> backButtonHandlers;
    /**
     * Tab names ordered most recent first; the head is the tab to return to, and a name appears at
     * most once because the tab change listener removes it before adding it again at the front.
     */
    private final LinkedList<String> tabNavigationHistory = new LinkedList<String>();
    /**
     * Indicator views keyed by tab config, used to show or hide individual tabs and, by the map's
     * size, to detect a single-tab layout.
     */
    private Map<AppConfig.TabConfig, TabBarIndicator> tabIndicators;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.navigation_with_tabs_and_content);

        backButtonHandlers = new HashMap<>();
        tabIndicators = new HashMap<>();

        // A restored tab name is reselected in initTabLayout instead of defaulting to the first
        // tab.
        if (savedInstanceState != null) {
            currentTabName = savedInstanceState.getString(STATE_CURRENT_TAB);
        }

        navBar = (NavigationBar) findViewById(R.id.navigation_bar);
        navBar.setButtonIcon(NavigationBar.RIGHT, R.string.icon_cog);
        navBar.getRightButton().setContentDescription(getString(R.string.describe_settings_and_info));
        navBar.setButtonIcon(NavigationBar.LEFT, R.string.icon_chevron_left);

        // The on-screen back button goes through onBackPressed, so it shares the handler and
        // history logic with the hardware back key.
        navBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        navBar.getRightButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                displayStoreSettings();
            }
        });

        // Only the settings button starts visible; the back button is switched per tab through
        // setBackButtonVisible.
        navBar.setVisibleButtons(NavigationBar.RIGHT);

        // The tab layout needs the ContentService to query content state, so it is built in the
        // connection callback rather than in onCreate.
        contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(final ContentService service) {
                onContentServiceConnected();
            }

            @Override
            public void onServiceDisconnected() {
                // ignore this case for now
            }
        });
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);
    }

    void onContentServiceConnected() {
        initTabLayout();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped until the service is connected, since checkTabContentAvailability uses the
        // config and service that only exist after initTabLayout.
        if (contentServiceConnection.isConnected() && needContentCheck) {
            needContentCheck = false;
            checkTabContentAvailability();
        }
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CURRENT_TAB, currentTabName);
        // Storing the bar visibility lets a layout hidden by hideTabsAndNavigation stay hidden
        // after recreation.
        outState.putBoolean(NAVIGATION_VISIBLE, navBar.getVisibility() == View.VISIBLE);
        outState.putBoolean(TABS_VISIBLE, getTabWidget().getVisibility() == View.VISIBLE);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
        navBar.setVisibility(state.getBoolean(NAVIGATION_VISIBLE) ? View.VISIBLE : View.GONE);
        getTabWidget().setVisibility(state.getBoolean(TABS_VISIBLE) ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        needContentCheck = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            // Nulled so that getContentService returns null after destruction.
            contentServiceConnection = null;
        }
    }

    /**
     * Removing the current tab first leaves the previously visited tab at the head of the history.
     * The current tab's handler may consume the press. Otherwise the activity switches to that
     * previous tab, or, with an empty history, falls back to super.onBackPressed. Example: history
     * [B, A] with B current becomes [A] and A is selected. The listener sees A already at the head
     * and leaves [A], so the next press empties the list and goes to super.
     */
    @Override
    public void onBackPressed() {
        // make sure, that if there was a navigation history, the current tab navigation entry
        // was not yet added to the navigation history

        tabNavigationHistory.remove(currentTabName);
        boolean backButtonHandled = false;

        final BackButtonHandler handler = backButtonHandlers.get(currentTabName);
        if (handler != null) {
            backButtonHandled = handler.handleBackButtonPressed();
        }

        if (!backButtonHandled) {
            if (!tabNavigationHistory.isEmpty()) {
                // peek keeps the entry in the list; it is removed only on the next back press,
                // when it is the current tab.
                final String backTabName = tabNavigationHistory.peek();
                final TabHost tabHost = getTabHost();
                tabHost.setCurrentTabByTag(backTabName);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Stops at the first tab whose HTML content or document content reports needsUpdate, and shows
     * the hint only while a Wi-Fi connection exists.
     */
    private void checkForAvailableContentUpdates() {
        final ContentService contentService = contentServiceConnection.getService();
        boolean updatesAvailable = false;
        for (final AppConfig.TabConfig tabConfig : config.getTabConfigs()) {
            if (!updatesAvailable && tabConfig.htmlContent != null) {
                updatesAvailable = contentService.needsUpdate(tabConfig.htmlContent.getContentIdentifier());
                if (updatesAvailable) {
                    break;
                }
            }

            if (tabConfig instanceof AppConfig.DocumentTabConfig) {
                updatesAvailable = contentService.needsUpdate(((AppConfig.DocumentTabConfig) tabConfig).documentContent.getContentIdentifier());
                if (updatesAvailable) {
                    break;
                }
            }
        }

        if (updatesAvailable && ConnectivityBroadcastReceiver.hasWifiConnection(this)) {
            Toast.makeText(this, "There are content updates available to download. Please check the app settings.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A failing config read or an empty tab list shows an error toast and finishes the activity.
     * Each tab is tagged with its tabName, the same key used for back button handlers and the
     * navigation history.
     */
    private void initTabLayout() {
        try {
            config = AppConfig.read(this, true);
        } catch (final Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Cannot start the app without a valid configuration or content.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        AppConfig.TabConfig firstTab = null;
        final TabHost tabHost = getTabHost();
        final List<AppConfig.TabConfig> tabs = config.getTabConfigs();
        final boolean errorCondition = tabs.isEmpty();

        if (errorCondition) {
            Toast.makeText(this, "Cannot start the app without a valid configuration or content.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            for (final AppConfig.TabConfig tabConfig : tabs) {
                if (firstTab == null) {
                    firstTab = tabConfig;
                }

                // A result of 0 means no matching icon resource, so the generic list icon is used
                // instead.
                int iconResourceId = ResourceUtil.TabIcon.getResourceId(tabConfig.iconFileName);
                if (iconResourceId == 0) {
                    iconResourceId = R.drawable.tab_icon_list;
                }

                boolean showTab = true;

                final Intent intent;
                // Every config that is not an HTMLTabConfig is handled as a DocumentTabConfig.
                if (tabConfig instanceof AppConfig.HTMLTabConfig) {
                    final AppConfig.HTMLTabConfig htmlTabConfig = (AppConfig.HTMLTabConfig) tabConfig;
                    intent = new Intent(this, HTMLActivity.class)
                            .putExtra(HTMLActivity.TAB_NAME, htmlTabConfig.tabName)
                            .putExtra(HTMLActivity.TAB_TITLE, htmlTabConfig.tabTitle)
                            .putExtra(HTMLActivity.HTML_TAB_CONTENT, htmlTabConfig.htmlContent.createBundle())
                            .putExtra(HTMLActivity.HTML_FILE_NAME, htmlTabConfig.htmlFileName)
                            .putExtra(HTMLActivity.HTML_LINK_BEHAVIOUR, htmlTabConfig.htmlLinkBehaviour.toString());
                } else {
                    final AppConfig.DocumentTabConfig docTabConfig = (AppConfig.DocumentTabConfig) tabConfig;
                    final ContentIdentifier identifier = docTabConfig.documentContent.getContentIdentifier();
                    final boolean forceKeypad = docTabConfig.accessMode == AppConfig.AccessMode.KEYPAD;

                    // The HTML extras are null when the document tab has no HTML content.
                    intent = new Intent(this, EmbeddedDocumentActivity.class)
                            .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle())
                            .putExtra(EmbeddedDocumentActivity.ROOT_TITLE, docTabConfig.tabTitle)
                            .putExtra(EmbeddedDocumentActivity.FORCE_KEYPAD, forceKeypad)
                            .putExtra(EmbeddedDocumentActivity.TAB_NAME, docTabConfig.tabName)
                            .putExtra(EmbeddedDocumentActivity.HTML_TAB_CONTENT, docTabConfig.htmlContent != null ? docTabConfig.htmlContent.createBundle() : null)
                            .putExtra(EmbeddedDocumentActivity.HTML_FILE_NAME, docTabConfig.htmlContent != null ? docTabConfig.htmlFileName : null)
                            .putExtra("EmbeddedDocumentActivity.documentContent", docTabConfig.documentContent.createBundle())
                            .putExtra(EmbeddedDocumentActivity.USE_KEYPAD_SWITCH, docTabConfig.useKeypadSwitch);

                    // A keypad-only document tab is still added to the host, but its indicator is
                    // hidden unless the content state is INSTALLED.
                    if (forceKeypad) {
                        final ContentState contentState = contentServiceConnection.getService().getContentState(identifier);
                        showTab = contentState == ContentState.INSTALLED;
                    }
                }

                final TabBarIndicator indicator = new TabBarIndicator(this)
                        .setText(tabConfig.tabName)
                        .setIconResource(iconResourceId);
                indicator.setVisibility(showTab ? View.VISIBLE : View.GONE);

                // Kept so that later availability checks can toggle this tab's visibility.
                tabIndicators.put(tabConfig, indicator);

                final TabHost.TabSpec spec = tabHost.newTabSpec(tabConfig.tabName)
                        .setIndicator(indicator)
                        .setContent(intent);
                tabHost.addTab(spec);
            }

            // With a single tab the tab bar is hidden, and the navigation bar is hidden too when
            // that tab has no title to show.
            if (tabIndicators.size() == 1) {
                tabHost.getTabWidget().setVisibility(View.GONE);

                final String tabTitle = tabIndicators.keySet().iterator().next().tabTitle;
                if (tabTitle == null || tabTitle.length() == 0) {
                    navBar.setVisibility(View.GONE);
                }
            }

            // Registered after all tabs are added, so the first tab's selection during addTab does
            // not reach it, and that first history entry is recorded by hand below. Each change
            // applies the new tab's back button state and moves the tab to the front of the
            // history. Example: from [A], selecting B gives [B, A], and selecting A again gives
            // [A, B].
            tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
                @Override
                public void onTabChanged(final String tabId) {
                    currentTabName = tabId;

                    final BackButtonHandler handler = backButtonHandlers.get(currentTabName);
                    if (handler != null) {
                        setBackButtonVisible(handler.isDisplayingBackButton());
                    } else {
                        setBackButtonVisible(false);
                    }

                    // Nothing changes when the tab is already at the head, as happens after a back
                    // press selects it.
                    if (!currentTabName.equals(tabNavigationHistory.peek())) {
                        if (tabNavigationHistory.contains(currentTabName)) {
                            tabNavigationHistory.remove(currentTabName);
                        }

                        tabNavigationHistory.addFirst(currentTabName);
                    }
                }
            });

            // A fresh start records the first tab as current; a restored tab is reselected, and
            // the listener records it if the selection actually changes.
            if (currentTabName == null) {
                currentTabName = firstTab.tabName;
                tabNavigationHistory.add(currentTabName);
            } else {
                tabHost.setCurrentTabByTag(currentTabName);
            }

            checkForAvailableContentUpdates();
        }
    }

    public NavigationBar getNavigationBar() {
        return navBar;
    }

    /**
     * Called by the tab change listener with the new tab handler's isDisplayingBackButton, or
     * false when the tab has none.
     */
    public void setBackButtonVisible(final boolean visible) {
        navBar.setButtonVisibility(NavigationBar.LEFT, visible);
    }

    /**
     * Overridden so that titles appear in the navigation bar.
     */
    @Override
    public void setTitle(final CharSequence title) {
        navBar.setTitle(title);
    }

    /**
     * A second handler for the same tab name is ignored until removeBackButtonListener drops the
     * first.
     */
    public void addBackButtonHandler(final String tabName, final BackButtonHandler handler) {
        if (!backButtonHandlers.containsKey(tabName)) {
            backButtonHandlers.put(tabName, handler);
        }
    }

    public void removeBackButtonListener(final String tag) {
        backButtonHandlers.remove(tag);
    }

    /**
     * Sorts the configured contents by name, leaves out hidden ones, and passes their bundles to
     * the settings screen. It also passes a file URI for the imprint, built from the imprint
     * content's path and file name, or null when no imprint content is configured.
     */
    public void displayStoreSettings() {
        final List<Bundle> contentBundles = new LinkedList<>();
        final List<AppConfig.TabContent> contents = config.getTabContents();
        Collections.sort(contents, new Comparator<AppConfig.TabContent>() {
            @Override
            public int compare(final AppConfig.TabContent lhs, final AppConfig.TabContent rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        });

        for (final AppConfig.TabContent tabContent : contents) {
            if (!tabContent.isHidden) {
                contentBundles.add(tabContent.createBundle());
            }
        }

        startActivity(new Intent(this, StoreSettingsActivity.class)
                .putExtra(StoreSettingsActivity.TAB_CONTENTS, new ArrayList<>(contentBundles))
                .putExtra(StoreSettingsActivity.IMPRINT_URI, config.settings.imprintContent == null
                        ? null
                        : Uri.fromFile(new File(contentServiceConnection.getService().getContentPath(config.settings.imprintContent.getContentIdentifier()), config.settings.imprintFileName)).toString()));
    }

    /**
     * Hides both bars together; onSaveInstanceState stores the result.
     */
    public void hideTabsAndNavigation() {
        this.getTabWidget().setVisibility(View.GONE);
        navBar.setVisibility(View.GONE);
    }

    public void showTabsAndNavigation() {
        this.getTabWidget().setVisibility(View.VISIBLE);
        navBar.setVisibility(View.VISIBLE);
    }

    /**
     * Compares each keypad-only document tab with its installed state and updates its indicator.
     * If the current tab was just hidden, focus moves to the first tab in config order that is
     * visible and did not change in this pass. Example: tabs A (HTML, visible) and K (keypad,
     * current, no longer installed) make A the candidate; K turns GONE and needs refocus, so A is
     * selected.
     */
    private void checkTabContentAvailability() {
        final String currentTab = getTabHost().getCurrentTabTag();
        String focusCandidate = null;
        boolean needTabRefocus = false;

        final ContentService service = contentServiceConnection.getService();
        for (final AppConfig.TabConfig tabConfig : config.getTabConfigs()) {
            boolean tabChanged = false;
            if (tabConfig instanceof AppConfig.DocumentTabConfig) {
                final AppConfig.DocumentTabConfig docTab = (AppConfig.DocumentTabConfig) tabConfig;
                if (docTab.accessMode == AppConfig.AccessMode.KEYPAD) {
                    final ContentState state = service.getContentState(docTab.documentContent.getContentIdentifier());
                    final TabBarIndicator indicator = tabIndicators.get(tabConfig);
                    if (indicator != null) {
                        final int tabVisibility = state == ContentState.INSTALLED ? View.VISIBLE : View.GONE;
                        tabChanged = tabVisibility != indicator.getVisibility();
                        if (tabChanged) {
                            indicator.setVisibility(tabVisibility);

                            if (tabVisibility == View.GONE && docTab.tabName.equals(currentTab)) {
                                needTabRefocus = true;
                            }
                        }
                    }
                }
            }

            // A tab revealed in this same pass is never chosen, because tabChanged is true for it.
            if (focusCandidate == null && !tabChanged && tabIndicators.get(tabConfig).getVisibility() == View.VISIBLE) {
                focusCandidate = tabConfig.tabName;
            }
        }

        // Without a candidate, the current tab stays selected even though its indicator is hidden.
        if (needTabRefocus && focusCandidate != null) {
            getTabHost().setCurrentTabByTag(focusCandidate);
        }

        checkForAvailableContentUpdates();
    }

    /**
     * Shows or hides keypad-only document tabs whose identifier equals the given one; unlike
     * checkTabContentAvailability, it does not move focus away from a hidden current tab.
     */
    public void onDocumentAvailabilityChanged(final ContentIdentifier identifier, final boolean isAvailable) {
        for (final AppConfig.TabConfig tabConfig : config.getTabConfigs()) {
            if (tabConfig instanceof AppConfig.DocumentTabConfig) {
                final AppConfig.DocumentTabConfig docTab = (AppConfig.DocumentTabConfig) tabConfig;
                if (docTab.accessMode == AppConfig.AccessMode.KEYPAD) {
                    if (docTab.documentContent.getContentIdentifier().equals(identifier)) {
                        final TabBarIndicator indicator = tabIndicators.get(tabConfig);
                        if (indicator != null) {
                            indicator.setVisibility(isAvailable ? View.VISIBLE : View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null once onDestroy has released the connection.
     */
    public ContentService getContentService() {
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Permission results arrive at this tab host and are handed on unchanged to the workaround
        // helper.
        TabActivityPermissionsWorkaround.handlePermissionResult(this, requestCode, permissions, grantResults);
    }

    /**
     * Lets the activity inside a tab take part in back handling. handleBackButtonPressed returns
     * true when it consumed the press. isDisplayingBackButton sets the back button visibility
     * whenever that tab is selected.
     */
    public interface BackButtonHandler {
        boolean handleBackButtonPressed();

        boolean isDisplayingBackButton();
    }
}
