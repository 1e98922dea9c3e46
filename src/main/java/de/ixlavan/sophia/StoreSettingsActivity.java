/*
 * Builds a scrolling list in code from the TabContent bundles passed under TAB_CONTENTS: an
 * auto-update checkbox, one row per content, and an optional imprint link. It binds two services.
 * The content service supplies each row's state and reports configuration update checks; the
 * installer service runs installs. Rows are drawn when the content service connects and redrawn
 * through the installer monitor whenever an install completes or fails. Tapping a row that is not
 * installed starts a silent upgrade, but only while the installer service is connected.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.Installer;
import de.ixlavan.sophia.service.InstallerMonitor;
import de.ixlavan.sophia.service.InstallerMonitorAdapter;
import de.ixlavan.sophia.service.InstallerService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.widget.NavigationBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the contents with their state (a tap installs one that is missing or outdated), the
 * imprint and the setting for the automatic update check.
 */
public class StoreSettingsActivity extends VolumeControlledActivity {

    /**
     * TAB_CONTENTS is a Serializable list of Bundles, each turned into an AppConfig.TabContent.
     * IMPRINT_URI is an optional string.
     */
    public static final String TAB_CONTENTS = "StoreSettingsActivity.tabContents";
    public static final String IMPRINT_URI = "StoreSettingsActivity.imprintURI";

    /**
     * Filled once in onCreate and drawn in that order on every redraw of the rows.
     */
    private final List<AppConfig.TabContent> contents = new ArrayList<>();
    private LinearLayout contentList;
    private LocalServiceConnection<ContentService> contentServiceConnection;
    private InstallerService.InstallerServiceConnection installerServiceConnection;

    // the rows are refreshed once an install has ended
    private final InstallerMonitor installerMonitor = new InstallerMonitorAdapter() {
        @Override
        public void onInstallerStateChanged(Installer installer, Installer.InstallerState state) {
            // Intermediate states are ignored; only an ended install, successful or not, changes
            // what the rows show.
            if (state == Installer.InstallerState.COMPLETE || state == Installer.InstallerState.FAILED) {
                showContents();
            }
        }
    };

    // kept in a field: the content service holds its callback by a weak reference only
    private final ContentService.OnConfigUpdateCompletedCallback configUpdateCallback = new ContentService.OnConfigUpdateCompletedCallback() {
        @Override
        public void onSuccess(boolean updateAvailable) {
            Toast.makeText(StoreSettingsActivity.this, updateAvailable
                    ? "A new configuration is available. It is used at the next start."
                    : "The configuration is up to date.", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onFail() {
            Toast.makeText(StoreSettingsActivity.this, "The update check failed.", Toast.LENGTH_LONG).show();
        }
    };

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);

        navigationBar.setTitle("Settings");
        navigationBar.setButtonIcon(NavigationBar.LEFT, R.string.icon_chevron_left);
        // Only the left button is shown, as a back chevron that closes the screen.
        navigationBar.setVisibleButtons(NavigationBar.LEFT);
        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each bundle becomes one content and later one row in showContents, in list order.
        for (Bundle bundle : (List<Bundle>) getIntent().getSerializableExtra(TAB_CONTENTS)) {
            contents.add(AppConfig.TabContent.fromBundle(bundle));
        }

        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        final CheckBox autoCheck = new CheckBox(this);
        autoCheck.setText("Check for updates automatically");
        autoCheck.setChecked(AppState.getAutoCheckForUpdates(this));
        autoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                AppState.setAutoCheckForUpdates(StoreSettingsActivity.this, isChecked);
                // The stored setting changes even without the service. The service is told only
                // when connected, and its result arrives in configUpdateCallback as a toast.
                if (contentServiceConnection.isConnected()) {
                    contentServiceConnection.getService().onConfigUpdateSettingChanged(configUpdateCallback);
                }
            }
        });
        layout.addView(autoCheck);

        contentList = new LinearLayout(this);
        contentList.setOrientation(LinearLayout.VERTICAL);
        layout.addView(contentList);

        final String imprintURI = getIntent().getStringExtra(IMPRINT_URI);
        if (imprintURI != null) {
            final TextView imprint = new TextView(this);
            imprint.setText("Imprint");
            imprint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(StoreSettingsActivity.this, HtmlContentActivity.class)
                            .putExtra(HtmlContentActivity.HTML_URI, imprintURI));
                }
            });
            layout.addView(imprint);
        }

        final ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        ((ViewGroup) findViewById(R.id.content_container)).addView(scrollView);

        // showContents needs this connection's service, so the rows first appear only once it
        // connects.
        contentServiceConnection = new LocalServiceConnection<>(new ServiceConsumer<ContentService>() {
            @Override
            public void onServiceConnected(ContentService service) {
                showContents();
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        bindService(new Intent(this, ContentService.class), contentServiceConnection, BIND_AUTO_CREATE);

        // The consumer ignores both events. The connection is only queried through isConnected and
        // getService when a row is tapped.
        installerServiceConnection = new InstallerService.InstallerServiceConnection(new ServiceConsumer<InstallerService>() {
            @Override
            public void onServiceConnected(InstallerService service) {
            }

            @Override
            public void onServiceDisconnected() {
            }
        });
        bindService(new Intent(this, InstallerService.class), installerServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(contentServiceConnection);
        unbindService(installerServiceConnection);
    }

    private void showContents() {
        // Every redraw rebuilds all rows from scratch, so a row's "installing" text lasts until
        // the next redraw.
        contentList.removeAllViews();
        final ContentService service = contentServiceConnection.getService();

        for (final AppConfig.TabContent content : contents) {
            final ContentIdentifier identifier = content.getContentIdentifier();
            // Read once per redraw and captured by the row's click handler, so a tap acts on the
            // state that was shown.
            final boolean installed = service.getContentState(identifier) == ContentState.INSTALLED;

            final TextView row = new TextView(this);
            // Example: a content named "Tour" that is not installed and needs an update shows
            // "Tour: update available". Once installed it shows "Tour: installed", whatever
            // needsUpdate says.
            row.setText(content.name + ": " + (installed ? "installed"
                    : service.needsUpdate(identifier) ? "update available" : "not installed"));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an installed row does nothing. Without a connected installer the
                    // tap is ignored too, and the text stays as it is.
                    if (!installed && installerServiceConnection.isConnected()) {
                        row.setText(content.name + ": installing");
                        // The row shows "installing" at once. The monitor redraws the whole list
                        // when the installer reports COMPLETE or FAILED.
                        installerServiceConnection.getService().upgradeSilently(content, installerMonitor);
                    }
                }
            });
            contentList.addView(row);
        }
    }
}
