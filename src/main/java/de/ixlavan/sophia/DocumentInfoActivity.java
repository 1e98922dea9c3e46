/*
 * Binds the content service in onCreate and fills its single text view only once the service
 * reports a connection. At that point the document identifier is rebuilt from the intent's bundle
 * extra, looked up in the service and formatted into the document_info_text string. A document the
 * service no longer knows finishes the screen, and onDestroy releases the binding.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * Shows the name, file, id and version of the document given under
 * "SOPHiAndroid.documentIdentifier".
 */
public class DocumentInfoActivity extends VolumeControlledActivity implements
        ServiceConsumer<ContentService>
{
    /**
     * The extra holds a Bundle, which onServiceConnected turns back into a DocumentIdentifier.
     */
    public static final String DOCUMENT_IDENTIFIER = "SOPHiAndroid.documentIdentifier";

    private LocalServiceConnection<ContentService> contentServiceConnection;
    private TextView infoText;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        navigationBar.setTitle(getString(R.string.document_info_title));
        navigationBar.getLeftButton().setOnClickListener(v -> finish());
        infoText = new TextView(this);
        infoText.setPadding(24, 24, 24, 24);
        ((ViewGroup) findViewById(R.id.content_container)).addView(infoText);

        contentServiceConnection = new LocalServiceConnection<ContentService>(this);
        bindService(new Intent(this, ContentService.class), contentServiceConnection,
            BIND_AUTO_CREATE);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Clearing the field after unbinding keeps the connection from being unbound twice.
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }


    @Override
    public void onServiceConnected(ContentService service)
    {
        final DocumentInfo info = service.getDocumentInfo(
            new DocumentIdentifier(getIntent().getBundleExtra(DOCUMENT_IDENTIFIER)));
        // A document removed meanwhile leaves nothing to show.
        if (info == null) {
            finish();
            return;
        }
        // The format placeholders are filled in this order: document name, file name, id, version.
        infoText.setText(getString(R.string.document_info_text, info.getDocumentName(),
            info.getFileName(), info.identifier.id, info.identifier.version));
    }


    /**
     * Nothing is undone on disconnect; the text already shown stays.
     */
    @Override
    public void onServiceDisconnected()
    { }

} // end: class DocumentInfoActivity
