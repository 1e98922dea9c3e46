/*
 * Hosts a LanguageSelectionFragment for the document named in the intent. When a language is
 * chosen, it opens EmbeddedDocumentActivity with the document identifier and language code, then
 * finishes so back does not return here.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.LanguageSelectionFragment;
import de.ixlavan.sophia.model.SACOLanguage;

public class LanguageSelectionActivity extends VolumeControlledActivity implements
    LanguageSelectionFragment.LanguageSelectionListener
{
    /**
     * The intent extra carries the document identifier as a bundle.
     */
    public static String DOCUMENT_IDENTIFIER = "LanguageSelectionActivity.documentIdentifier";
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Museum mode switches the window to fullscreen before the base class is created.
        if (AppState.inMuseumMode(this)) {
            forceFullscreen();
        }
        super.onCreate(savedInstanceState);
        // The fragment is created only once; after recreation the restored fragment keeps its
        // arguments.
        if (savedInstanceState == null) {
            final Bundle documentIdentifier = getIntent().getBundleExtra(DOCUMENT_IDENTIFIER);
            if (documentIdentifier == null) {
                // A missing identifier stops creation at once with an IllegalArgumentException.
                throw new IllegalArgumentException(getClass().getName()
                    + " requires a document identifier argument.");
            }
            final Bundle fragmentArgs = new Bundle();
            // The identifier bundle is passed on unchanged under the fragment's own key.
            fragmentArgs.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifier);
            final Fragment fragment = new LanguageSelectionFragment();
            fragment.setArguments(fragmentArgs);
            
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commit();
        }
    }


    @Override
    public void onLanguageSelected(Document document, SACOLanguage language)
    {
        // The document screen opens in the chosen language; this screen is done.
        startActivity(new Intent(this, EmbeddedDocumentActivity.class)
            .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER,
                document.getInfo().identifier.getBundle())
            .putExtra(SOPHiADocumentActivity.DOCUMENT_LANGUAGE, language.getCode()));
        finish();
    }

} // end: class LanguageSelectionActivity
