/*
 * Binds the content service, does all its work in onServiceConnected, then finishes, so the
 * launcher never stays on the back stack. The tabbed screen is the default target. In museum mode
 * with an external configuration file and at least one external document, the target becomes the
 * document selection. That changes only if the stored default document is found and
 * RoutingUtils.selectDocument accepts it. The binding is released in onDestroy.
 */
package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.List;

/**
 * The launcher. In museum mode with external documents it opens the default document, or lets
 * the user select one; otherwise it opens the tabbed screen of the app configuration.
 */
public class SOPHiAndroidActivity extends Activity implements ServiceConsumer<ContentService> {

    private LocalServiceConnection<ContentService> serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new LocalServiceConnection<ContentService>(this);
        bindService(new Intent(this, ContentService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ContentService service) {
        Class<? extends Activity> next = SOPHiATabbedActivity.class;
        if (AppState.inMuseumMode(this) && AppConfig.getExternalConfigFile(this) != null) {
            final List<ContentInfo> contentInfos = service.getExternalDocumentInfos();
            // DocumentSelection sends the user back here when there are no documents.
            if (!contentInfos.isEmpty()) {
                next = DocumentSelection.class;
                final DocumentIdentifier defaultIdentifier = AppState.getDefaultDocumentIdentifier(this);
                for (ContentInfo contentInfo : contentInfos) {
                    // Only DocumentInfo entries can be selected directly. A match that
                    // selectDocument refuses falls back to the selection screen.
                    if (contentInfo.identifier.equals(defaultIdentifier) && contentInfo instanceof DocumentInfo
                            && RoutingUtils.selectDocument((DocumentInfo) contentInfo, this, service)) {
                        // null means no further screen is started here; the loop stops at the
                        // first match that is accepted.
                        next = null;
                        break;
                    }
                }
            }
        }
        if (next != null) {
            startActivity(new Intent(this, next));
        }
        finish();
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing the field after unbinding keeps a repeated destroy from unbinding twice.
        if (serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
}
