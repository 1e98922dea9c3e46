/*
 * Lets the user pick one of the available documents or HTML entries once ContentService is bound,
 * choosing its behaviour from how many entries the service reports. No entries: it returns to
 * SOPHiAndroidActivity. One entry: it is opened directly. Several: a list is shown. Obsolete
 * documents are never opened; an alert is shown instead. The back key sends the whole task to the
 * background instead of closing this screen.
 */
package de.ixlavan.sophia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.adapter.DocumentInfoAdapter;

import java.util.List;

/**
 * Activity that lets the user select one of the available documents.
 */
public class DocumentSelection extends VolumeControlledActivity implements
        ServiceConsumer<ContentService> {

    private LocalServiceConnection<ContentService> serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        serviceConnection = new LocalServiceConnection<ContentService>(this);
        // No content view is set here; the screen's UI exists only after onServiceConnected runs.
        bindService(new Intent(this, ContentService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(final ContentService service) {
        //bind process finished
        //update info and get  external document list
        service.updateAvailableDocuments();
        List<ContentInfo> contentInfos = service.getExternalDocumentInfos();

        // The count chooses the path: 0 leaves, 2 or more shows the list, and exactly 1 opens the
        // entry directly.
        int documentCount = contentInfos.size();
        if (documentCount == 0) {
            Intent intent = new Intent(DocumentSelection.this, SOPHiAndroidActivity.class);
            // CLEAR_TOP removes the activities above an existing SOPHiAndroidActivity instance in
            // the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        } else if (documentCount > 1) {
            ListView list = new ListView(this);
            final DocumentInfoAdapter listAdapter = new DocumentInfoAdapter(this, contentInfos);
            list.setAdapter(listAdapter);

            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                    ContentInfo contentInfo = listAdapter.getItem(position);
                    if (contentInfo instanceof DocumentInfo) {
                        DocumentInfo docInfo=(DocumentInfo) contentInfo;
                        if (!docInfo.isObsolete()) {
                            // The selection screen finishes only when selectDocument returns true;
                            // otherwise it stays open for another choice.
                            if (RoutingUtils.selectDocument(docInfo, DocumentSelection.this, serviceConnection.getService())) {
                                finish();
                            }
                        } else {
                            showObsoleteAlert();
                        }
                    } else {
                        // HTML entries have no obsolete check and always close the selection after
                        // routing.
                        RoutingUtils.displayHtmlContent(DocumentSelection.this, contentInfo);
                        finish();
                    }
                }
            });

            setContentView(list);
        } else {
            // Exactly one entry. It is opened without showing any UI, and this activity finishes
            // right away; an obsolete document is not opened, and the selection stays to say why.
            ContentInfo contentInfo = contentInfos.get(0);
            if (contentInfo instanceof DocumentInfo && ((DocumentInfo) contentInfo).isObsolete()) {
                showObsoleteAlert();
                // Returning skips finish, so the activity stays alive as the host of the alert.
                return;
            } else if (contentInfo instanceof DocumentInfo) {
                // Unlike the list path, the return value is ignored and the activity finishes
                // regardless.
                RoutingUtils.selectDocument((DocumentInfo) contentInfo, this, service);
            } else {
                RoutingUtils.displayHtmlContent(this, contentInfo);
            }
            finish();
        }
    }

    private void showObsoleteAlert() {
        Bundle bundle = new Bundle();
        bundle.putString("alertMessage",
                getString("document.selection.obsolete.dialog.message"));
        bundle.putString("alertPositiveText",
                getString("document.selection.obsolete.dialog.button"));

        AlertDialogFragment dialog = new AlertDialogFragment();
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "alert");
    }

    @Override
    public void onServiceDisconnected() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back never closes this activity; the task is moved to the background, and the result
            // of moveTaskToBack is returned as handled.
            return moveTaskToBack(true);
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset prevent a second unbind of the same connection.
        if(serviceConnection != null) {
            unbindService(serviceConnection);
            serviceConnection = null;
        }
    }
}
