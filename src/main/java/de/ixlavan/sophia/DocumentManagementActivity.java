/*
 * Shows the downloaded documents and HTML content that the bound ContentService reports, and lets
 * the user open an entry, view a document's info, or, in edit mode, delete any document except the
 * active one. onCreate builds the list and the edit toggle and starts binding. onServiceConnected
 * creates the adapter from the service's external list and wires the decoration clicks. onResume
 * and deleteDocument then keep the state current. The activity holds activeDoc,
 * defaultDocIdentifier and inEditMode, and the inner adapter reads them to pick row icons and
 * decorator visibility. refreshDocumentData needs both the service and the adapter, so it runs
 * only once the connection exists.
 */
package de.ixlavan.sophia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentIdentifier;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.fragment.AlertDialogFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListItem;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.StyledIconView;
import de.ixlavan.sophia.widget.ToggleButton;
import de.ixlavan.sophia.widget.adapter.DocumentInfoAdapter;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DocumentManagementActivity extends VolumeControlledActivity implements
        ServiceConsumer<ContentService> {

    /**
     * Receives clicks on list item decorations.
     */
    private interface OnDecorationClickListener {
        /**
         * Receives the DocumentInfo that is stored as the tag of the clicked decoration view.
         */
        void onClick(DocumentInfo doc);
    }

    /**
     * Assigned only in onServiceConnected, so it is null until the service connects;
     * refreshDocumentData and the toggle listener both dereference it.
     */
    private DocumentManagementAdapter adapter;

    private ToggleButton editButton;

    // active document
    private DocumentInfo activeDoc;
    /**
     * Read from AppState in refreshDocumentData and reassigned in deleteDocument; the adapter
     * compares row identifiers against it to colour the icons.
     */
    private ContentIdentifier defaultDocIdentifier;

    private ListView documentList;

    /**
     * Mirrors the toggle state; the adapter reads it to choose delete or normal decorations and to
     * hide the active document's decorator.
     */
    private boolean inEditMode = false;
    /**
     * True only while more than one entry is listed; a decoration click deletes only when both
     * this and inEditMode are set.
     */
    private boolean editButtonEnabled;
    /**
     * True between onResume and onPause, so onServiceConnected knows whether it must do the
     * refresh that onResume had to skip.
     */
    private boolean wasOnResumeCalled = false;

    private LocalServiceConnection<ContentService> contentServiceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);

        contentServiceConnection = new LocalServiceConnection<ContentService>(this);
        // Binding is asynchronous; the service arrives later through onServiceConnected, which is
        // where the adapter is built.
        bindService(new Intent(this, ContentService.class), contentServiceConnection, Context.BIND_AUTO_CREATE);

        navigationBar.setTitle("Documents");

        navigationBar.getLeftButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(DocumentManagementActivity.this, AdminActivity.class));
                // Finishing means back navigation from AdminActivity does not return here.
                finish();
            }
        });

        documentList = new ListView(this);
        documentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold either DocumentInfo or other ContentInfo such as HTML content, so the
                // handler branches on the runtime type.
                final ContentInfo contentInfo = adapter.getItem(position);

                if (contentInfo instanceof DocumentInfo) {
                    DocumentInfo docInfo = (DocumentInfo) contentInfo;
                    // An obsolete document is not opened; the alert fragment tells the user
                    // instead.
                    if (!docInfo.isObsolete()) {
                        selectDocument(docInfo);
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("alertMessage",
                                getString("document.selection.obsolete.dialog.message"));
                        bundle.putString("alertPositiveText",
                                getString("document.selection.obsolete.dialog.button"));

                        AlertDialogFragment dialog = new AlertDialogFragment();
                        dialog.setArguments(bundle);
                        dialog.show(getSupportFragmentManager(), "alert");
                    }
                } else {
                    // html content
                    selectHtmlContent(contentInfo);
                }
            }
        });

        // add document list to layout
        ViewGroup container = (ViewGroup) findViewById(R.id.content_container);
        container.addView(documentList);

        // add edit button to action bar
        editButton = new ToggleButton(this);
        editButton.setTextColor(Color.WHITE);
        editButton.setText("Bearbeiten");

        editButton.setTextOff("Bearbeiten");
        editButton.setTextOn("Fertig");
        editButton.setSingleLine();

        editButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only repaints the decorator views that already exist; this relies on the adapter
                // having been created in onServiceConnected.
                inEditMode = isChecked;
                adapter.updateDecorators();
            }
        });

        // visibility is updated once the document list is known
        navigationBar.setButton(NavigationBar.RIGHT, editButton, false);
        navigationBar.setVisibleButtons(NavigationBar.LEFT | NavigationBar.RIGHT);
    }

    @Override
    public void onServiceConnected(ContentService service) {
        // update document infos and get external document list
        service.updateAvailableDocuments();
        List<ContentInfo> docInfos = service.getExternalDocumentInfos();
        // With a single entry there is nothing to delete besides the active one: one entry gives
        // false and the toggle is hidden; two or more give true.
        editButtonEnabled = docInfos.size() > 1;

        adapter = new DocumentManagementAdapter(this, docInfos);
        adapter.setDecoratorClickListener(new OnDecorationClickListener() {
            @Override
            public void onClick(DocumentInfo doc) {
                // In edit mode a click asks to delete the document, and clicks on the active
                // document are ignored. Otherwise the click opens the document's info screen.
                if (editButtonEnabled && inEditMode) {
                    if (!doc.equals(activeDoc)) {
                        confirmDeleteDocument(doc);
                    }
                } else {
                    displayDocumentInfo(doc.identifier);
                }
            }
        });

        documentList.setAdapter(adapter);

        // Must run after the adapter exists, because updateEditButtonState may call
        // adapter.updateDecorators.
        updateEditButtonState();

        if (wasOnResumeCalled) {
            // initially the onResume call happens before the service is
            // connected
            // but the first call to refresh data would fail then
            refreshDocumentData();
        }
    }

    @Override
    public void onServiceDisconnected() {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the first resume the service is usually not yet connected and the adapter is still
        // null, so the refresh is left to onServiceConnected.
        if (contentServiceConnection.isConnected()) {
            refreshDocumentData();
        }

        wasOnResumeCalled = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        wasOnResumeCalled = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null check and reset prevent a second unbind of the same connection.
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }

    /**
     * Refreshes the default and the active document.
     */
    private void refreshDocumentData() {
        // Resolves the active identifier to a DocumentInfo through the service, then redraws every
        // row so icons and decorators match the new active and default state.
        defaultDocIdentifier = AppState.getDefaultDocumentIdentifier(this);

        final ContentService service = contentServiceConnection.getService();

        this.activeDoc = service.getDocumentInfo(AppState.getActiveDocumentIdentifier(this));

        adapter.notifyDataSetChanged();
    }

    private void updateEditButtonState() {
        editButton.setEnabled(editButtonEnabled);
        // GONE also removes the toggle's space from the navigation bar.
        editButton.setVisibility(editButtonEnabled ? View.VISIBLE : View.GONE);

        // When editing is no longer possible, the toggle is unchecked and the decorators are
        // repainted so no delete icons remain.
        if (!editButtonEnabled) {
            editButton.setChecked(false);
            adapter.updateDecorators();
        }
    }

    /**
     * Closes the active document.
     */
    private void cleanupCurrentDocument() {
        // The cast assumes the active entry's identifier is a DocumentIdentifier.
        if (activeDoc != null) {
            ContentService service = contentServiceConnection.getService();
            Document activeDocument = service.getDocument((DocumentIdentifier) activeDoc.identifier);

            if (activeDocument != null) {
                activeDocument.close();
            }
        }
    }

    private void selectHtmlContent(ContentInfo contentInfo) {
        // The active document is closed before routing away to the new content.
        cleanupCurrentDocument();
        RoutingUtils.displayHtmlContent(this, contentInfo);
    }

    /**
     * Opens the given document.
     */
    void selectDocument(DocumentInfo doc) {
        cleanupCurrentDocument();

        RoutingUtils.selectDocument(doc, this, contentServiceConnection.getService());
    }

    /**
     * Asks the user for confirmation for deleting a document.
     */
    private void confirmDeleteDocument(final DocumentInfo doc) {
        // Obsolete documents are named by file name in the prompt, and current ones by document
        // name.
        String objectName = doc.isObsolete() ? doc.getFileName() : doc.getDocumentName();

        // Not cancelable, so only the buttons dismiss the dialog; the cancel button has no
        // listener and just closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false)
                .setTitle("Delete document")
                .setMessage(String.format("Do you want to delete '%s'", objectName))
                .setPositiveButton(getString("global.ok"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteDocument(doc);
                    }
                }).setNegativeButton(getString("global.cancel"), null);

        builder.create().show();
    }

    /**
     * Removes the document from the list of downloaded documents.
     */
    private void deleteDocument(DocumentInfo doc) {
        final ContentService service = contentServiceConnection.getService();
        // Removes the content from the service first, then from the adapter's own list, so both
        // agree.
        service.removeContent(doc.identifier);

        adapter.removeItem(doc);

        // The deleted document cannot be the active one because the click handler skips it. For
        // example, deleting default X while Y is active makes Y the default and saves it to
        // AppState.
        if (doc.identifier.equals(defaultDocIdentifier)) {
            // the active document becomes the new default
            defaultDocIdentifier = activeDoc != null ? activeDoc.identifier : null;
            // update app state immediately after change
            AppState.setDefaultDocument(activeDoc, this);
        }

        // For example, deleting one of two entries leaves one, which hides the toggle and leaves
        // edit mode.
        editButtonEnabled = adapter.getCount() > 1;
        updateEditButtonState();

        adapter.notifyDataSetChanged();
    }

    /**
     * Starts the info activity for the document with the given identifier.
     */
    private void displayDocumentInfo(ContentIdentifier documentIdentifier) {
        Intent intent = new Intent(this, DocumentInfoActivity.class);
        // The identifier travels as a Bundle under the DOCUMENT_IDENTIFIER key.
        intent.putExtra(DocumentInfoActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());

        startActivity(intent);
    }

    /**
     * Extends the document list adapter with clickable row decorations, icons coloured by active
     * and default state, and a record of decorator views so a mode change can repaint them all.
     */
    private class DocumentManagementAdapter extends DocumentInfoAdapter {

        private OnDecorationClickListener decorationListener;

        private View.OnClickListener clickListener = null;

        /**
         * One entry is added each time a row view is freshly inflated (convertView is null), not
         * each time a row is rebound.
         */
        private final LinkedList<ImageView> decorators;
        /**
         * Maps a drawable id to its decoded bitmap, so each icon colour is decoded once;
         * setItemIcon uses only four ids.
         */
        private final HashMap<Integer, Bitmap> iconCache;

        public DocumentManagementAdapter(Context context, List<ContentInfo> elements) {
            super(context, elements);

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View deco) {
                    // pass on click to decorator click listener
                    if (decorationListener != null && deco.getTag() instanceof DocumentInfo) {
                        decorationListener.onClick((DocumentInfo) deco.getTag());
                    }
                }
            };

            decorators = new LinkedList<ImageView>();
            iconCache = new HashMap<Integer, Bitmap>(4);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListItem view = (ListItem) super.getView(position, convertView, parent);

            ImageView decorator = view.getDecorator();
            if (decorator != null) {
                ContentInfo item = elements.get(position);

                // The tag tracks the item currently bound to the row, so clicks and
                // updateDecorators act on the right item after recycling.
                decorator.setTag(item);

                // Only the active document's decorator visibility is set here; other rows keep
                // whatever state the last updateDecorators left on the view.
                if (item.equals(activeDoc)) {
                    if (inEditMode) {
                        decorator.setVisibility(View.INVISIBLE);
                    } else {
                        decorator.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The listener is attached and the view recorded only once, when the row is first
            // created.
            if (convertView == null && decorator != null) {
                decorator.setOnClickListener(clickListener);
                decorators.add(decorator);
            }

            return view;
        }

        @Override
        protected void setItemIcon(StyledIconView view, ContentInfo item) {
            // Grey by default; green if the item is both active and default, blue if only default,
            // and yellow if only active. An item with a null identifier stays grey.
            int iconResId = R.drawable.icon_bulb_grey;

            boolean active = item.equals(activeDoc);

            if (item.identifier != null) {
                boolean isDefault = item.identifier.equals(defaultDocIdentifier);
                if (active && isDefault) {
                    iconResId = R.drawable.icon_bulb_green;
                } else if (isDefault) {
                    iconResId = R.drawable.icon_bulb_blue;
                } else if (active) {
                    iconResId = R.drawable.icon_bulb_yellow;
                }
            }

            Bitmap bitmap = iconCache.get(iconResId);
            if (bitmap == null) {
                // Decoded on the first request for this id and reused afterwards.
                bitmap = BitmapFactory.decodeResource(getResources(), iconResId);
                iconCache.put(iconResId, bitmap);
            }
            view.setIcon(bitmap);
        }

        public void setDecoratorClickListener(OnDecorationClickListener listener) {
            decorationListener = listener;
        }

        public void updateDecorators() {
            // One bitmap for the current mode is decoded per call and shared by every tracked
            // decorator.
            int iconResId = inEditMode ? R.drawable.decoration_delete
                    : R.drawable.list_item_decoration;

            Bitmap decoration = BitmapFactory.decodeResource(getResources(), iconResId);

            for (ImageView decorator : decorators) {
                decorator.setImageBitmap(decoration);

                ContentInfo contentInfo = (ContentInfo) decorator.getTag();

                // Hidden for the active document in edit mode, because it cannot be deleted, and
                // for obsolete documents outside edit mode. An obsolete, non-active document
                // therefore shows the delete icon in edit mode.
                boolean invisible = (inEditMode && contentInfo.equals(activeDoc))
                        || (!inEditMode && (contentInfo instanceof DocumentInfo)
                                && ((DocumentInfo) contentInfo).isObsolete());

                decorator.setVisibility(invisible ? View.INVISIBLE : View.VISIBLE);
            }
        }

        public void removeItem(DocumentInfo doc) {
            // Changes only the adapter's list; the caller must call notifyDataSetChanged to
            // redraw.
            elements.remove(doc);
        }
    }
}
