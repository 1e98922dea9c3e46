/*
 * Waits for the content service, looks up the exhibit by the identifier extra, and adds an
 * ExhibitFragment for the exhibit's numeric id to the content container. An unknown identifier
 * finishes the screen, and a null document leaves it empty. For an auto-starting exhibit, the
 * presentation that sorts first by the default comparator is routed to right after the fragment
 * transaction is committed.
 */
package de.ixlavan.sophia;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.ExhibitFragment;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;

import java.util.Collections;
import java.util.List;

/**
 * Shows an exhibit, named by its identifier (keypad number), with its presentations.
 */
public class ExhibitActivity extends SOPHiABaseActivity
{
    /** The identifier of the exhibit to show. */
    public static final String EXHIBIT_IDENTIFIER = "ExhibitActivity.exhibitIdentifier";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        navigationBar.getLeftButton().setOnClickListener(v -> finish());
    }


    @Override
    public void onServiceConnected(ContentService service)
    {
        super.onServiceConnected(service);
        final Document document = service.getDocument(getDocumentIdentifier());
        // After recreation the fragment is restored by the fragment manager.
        if (document != null
        && getSupportFragmentManager().findFragmentById(R.id.content_container) == null) {
            // The keypad identifier is a string, while the fragment gets the exhibit's int id.
            final SACOExhibit exhibit = document.findFirst(SACOExhibit.class, "identifier",
                getIntent().getStringExtra(EXHIBIT_IDENTIFIER));
            if (exhibit == null) {
                finish();
                return;
            }
            final Bundle args = new Bundle();
            args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
            args.putInt(ExhibitFragment.EXHIBIT_ID, exhibit.getId());
            final Fragment fragment = new ExhibitFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(R.id.content_container, fragment).commit();
            // An auto-starting exhibit plays its first presentation at once; ExhibitFragment may hide it.
            final List<SACOStandardPresentation> presentations = exhibit.getPresentations();
            if (exhibit.getAutoStartFirstPresentation() && !presentations.isEmpty()) {
                // Collections.min with the list comparator picks the presentation that would come
                // first in a sorted list. This is the same order PlayerActivity.findNext uses to
                // step to the following one.
                RoutingUtils.displayPresentation(this, getDocumentIdentifier(),
                    Collections.min(presentations, ModelUtil.DEFAULT_ENTITY_COMPARATOR));
            }
        }
    }


    @Override
    public void setTitle(CharSequence title)
    {
        // Titles set on this activity go to its own navigation bar.
        navigationBar.setTitle(title);
    }

} // end: class ExhibitActivity
