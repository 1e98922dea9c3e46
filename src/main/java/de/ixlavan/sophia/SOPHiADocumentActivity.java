package de.ixlavan.sophia;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * Base class for (typically) single-level activities that act upon a single content object
 * identified by a {@link DocumentIdentifier}.
 */
public abstract class SOPHiADocumentActivity extends VolumeControlledActivity  implements
        ServiceConsumer<ContentService>
{
    /** The {@link DocumentIdentifier} of the content this activity refers to. */
    public static final String DOCUMENT_IDENTIFIER = "SOPHiADocumentActivity.documentIdentifier";
    /** The code of the document's language. */
    public static final String DOCUMENT_LANGUAGE = "SOPHiABaseActivity.documentLanguage";
    private static final String LOG_TAG = "SOPHiADocumentActivity";
    private static final String PREVIOUS_ORIENTATION = "SOPHiADocumentActivity.previousOrientation";
    /** Marks that no previous orientation has been stored. */
    private static final int ORIENTATION_UNCHANGED = -2;
    
    protected enum ActivityOrientation
    {
        PORTRAIT, LANDSCAPE;
    }

    private DocumentIdentifier                          identifier;
    private String                                      languageCode;
    private LocalServiceConnection<ContentService>       contentServiceConnection;
    /**
     * -2 cannot be returned by getRequestedOrientation, unlike SCREEN_ORIENTATION_UNSPECIFIED
     * (-1), so it safely means "nothing stored".
     */
    private int                                         previousOrientation = ORIENTATION_UNCHANGED;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Bound first; until the connection is up, getString falls back to the inherited lookup.
        bindContentService();
        // Throws IllegalArgumentException when neither the intent nor the saved state carries an
        // identifier.
        initDocumentIdentifier(savedInstanceState);
        if (savedInstanceState == null) {
            languageCode = getIntent().getStringExtra(DOCUMENT_LANGUAGE);
        }
        else {
            languageCode = savedInstanceState.getString(DOCUMENT_LANGUAGE);
            // Only a recreated activity can have a stored orientation to restore.
            previousOrientation =
                savedInstanceState.getInt(PREVIOUS_ORIENTATION, ORIENTATION_UNCHANGED);
        }
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (identifier != null) {
            // Stored as a bundle so initDocumentIdentifier can rebuild it after recreation. Null
            // values are simply not saved.
            outState.putBundle(DOCUMENT_IDENTIFIER, identifier.getBundle());
        }
        if (languageCode != null) {
            outState.putString(DOCUMENT_LANGUAGE, languageCode);
        }
        outState.putInt(PREVIOUS_ORIENTATION, previousOrientation);
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbindContentService();
    }

    
    @Override
    public void onServiceDisconnected()
    { }
    
    
    /**
     * Looks up the string for the given name in the current document. Falls back to the
     * inherited lookup if no document is available.
     * 
     * @param name      the string's name.
     * @return  the string value for the given name.
     */
    @Override
    public String getString(String name)
    {
        // Document strings take precedence. Without a connection a warning is logged; with a
        // connection but no document, the inherited lookup is used silently.
        if (contentServiceConnection != null
        && contentServiceConnection.isConnected()) {
            final Document document = contentServiceConnection.getService().getDocument(identifier);
            if (document != null) {
                return document.getString(name);
            }
        }
        else {
            Log.w(LOG_TAG, "SOPHiABaseActivity.getString called before a document service connection was available.");
        }
        return super.getString(name);
    }
    
    
    /**
     * @return the code of the document's language.
     */
    protected String getLanguageCode()
    {
        return languageCode;
    }
    

    /**
     * Extracts the document identifier from the incoming intent or from
     * {@code savedInstanceState}, unless an identifier is already set.
     * 
     * @param savedInstanceState    the saved state, or <em>null</em> to use the intent.
     */
    protected void initDocumentIdentifier(Bundle savedInstanceState)
    {
        // An identifier already set, for example through setDocumentIdentifier, is kept.
        if (identifier == null) {
            final Bundle identifierBundle;
            if (savedInstanceState == null) {
                identifierBundle = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
            }
            else {
                identifierBundle = savedInstanceState.getBundle(DOCUMENT_IDENTIFIER);
            }
            if (identifierBundle == null) {
                throw new IllegalArgumentException("You must provide a document identifier when starting "
                    + getClass().getName());
            }
            identifier = new DocumentIdentifier(identifierBundle);
        }
    } // end: initDocumentIdentifier(..)
    
    
    /**
     * @return  the document identifier supplied to this activity.
     */
    protected DocumentIdentifier getDocumentIdentifier()
    {
        return identifier;
    }
    
    
    /**
     * Sets the document identifier explicitly.
     */
    protected void setDocumentIdentifier(DocumentIdentifier identifier)
    {
        this.identifier = identifier;
    }
    
    
    private void bindContentService()
    {
        // Dropping any earlier connection keeps at most one binding.
        unbindContentService();
        contentServiceConnection = new LocalServiceConnection<ContentService>(this);
        // Inside a tab host the parent binds; otherwise the activity itself does.
        // unbindContentService picks the context by the same rule, so bind and unbind go through
        // the same context.
        Activity parent = getParent();
        if (parent == null) {
            parent = this;
        }
        parent.bindService(new Intent(this, ContentService.class), contentServiceConnection,
                           BIND_AUTO_CREATE);
    }
    
    
    private void unbindContentService()
    {
        if (contentServiceConnection != null) {
            Activity parent = getParent();
            if (parent == null) {
                parent = this;
            }
            parent.unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
    }
    
    
    /**
     * @return  the connected content service or <em>null</em>, if no connection is available.
     */
    public ContentService getContentService()
    {
        return contentServiceConnection != null ? contentServiceConnection.getService() : null;
    }
    
    
    /**
     * @return  <em>true</em>, if the content service is connected to this activity.
     */
    protected boolean isContentServiceAvailable()
    {
        return contentServiceConnection != null && contentServiceConnection.isConnected();
    }
    
    
    /**
     * Remembers the current request only when it changes, so restoreOrientation returns to it. For
     * example, requested -1 and LANDSCAPE asked gives previous -1. A second change before
     * restoring overwrites the remembered value.
     */
    protected boolean requestOrientation(ActivityOrientation orientation)
    {
        final int newOrientation;
        switch (orientation) {
        case PORTRAIT :
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            break;
        // Any other value is treated as LANDSCAPE.
        default:
        case LANDSCAPE :
            newOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            break;
        }
        final int requestedOrientation = getRequestedOrientation();
        final boolean isChanged = requestedOrientation != newOrientation;
        if (isChanged) {
            previousOrientation = requestedOrientation;
            setRequestedOrientation(newOrientation);
        }
        return isChanged;
    }
    
    
    protected boolean restoreOrientation()
    {
        // Returns false when nothing is stored. Restoring resets the marker, so a second call does
        // nothing.
        if (previousOrientation != ORIENTATION_UNCHANGED) {
            setRequestedOrientation(previousOrientation);
            previousOrientation = ORIENTATION_UNCHANGED;
            return true;
        }
        return false;
    }

} // end: class SOPHiADocumentActivity
