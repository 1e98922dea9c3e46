/*
 * Shows the presentations of one exhibit as a list, with an optional image banner, and tapping an
 * item routes to that presentation. The exhibit and its presentations are read from the content
 * service's document. The list view is built in onCreateView. setupView fills it either right
 * away, if the service is already available, or later in onServiceConnected, but only while a view
 * exists. The exhibit id comes from the fragment arguments under EXHIBIT_ID.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ColorPair;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class ExhibitFragment extends BaseDocumentFragment {
    private ListView<SACOStandardPresentation> listView;
    /**
     * Arguments key for the int id of the exhibit to show; Bundle.getInt yields 0 when the key is
     * absent.
     */
    public static final String EXHIBIT_ID = "ExhibitFragment.exhibitId";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView<>(getActivity());
        listView.setOnItemClickListener(item -> RoutingUtils.displayPresentation(getActivity(), getDocumentIdentifier(), item));
        if (isContentServiceAvailable()) {
            setupView(getContentService());
        }
        return listView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a service connection arriving after the view is gone skips setupView
        // instead of filling a dead view.
        listView = null;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        if (listView != null) {
            setupView(service);
        }
    }

    private void setupView(ContentService service) {
        int exhibitId = getArguments().getInt(EXHIBIT_ID);
        Document document = service.getDocument(getDocumentIdentifier());
        // The exhibit is looked up by its "id" attribute in the document named by
        // getDocumentIdentifier().
        SACOExhibit exhibit = document.findFirst(SACOExhibit.class, "id", exhibitId);
        Activity activity = getActivity();
        activity.setTitle(exhibit.getDisplayName());
        // Copied into a new list so that sorting and dropping the first entry leave the exhibit's
        // own presentation collection untouched.
        List<SACOStandardPresentation> presentationCollection = new LinkedList<>(exhibit.getPresentations());
        Collections.sort(presentationCollection, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        // When the exhibit starts its first presentation on its own and is configured to hide it,
        // the first entry after sorting is removed from the list.
        if (exhibit.getAutoStartFirstPresentation() && ModelUtil.getHideFirstPresentation(exhibit)) {
            presentationCollection.remove(0);
        }
        EntityAdapter<SACOStandardPresentation> entityAdapter = new EntityAdapter<>(activity, presentationCollection);
        entityAdapter.setListItemTemplate(ModelUtil.getListItemTemplate(exhibit));
        int minimumRows = ModelUtil.getMinimumListRows(exhibit, 2);

        String bannerImageIdentifier = ModelUtil.getBannerImageIdentifier(exhibit);
        SACOAStandardImage bannerImage;
        // Without a configured banner identifier, the exhibit's own image is the banner. Otherwise
        // the image with that identifier is looked up in the exhibit's document. If neither yields
        // an image, no banner, title or details are set.
        if (bannerImageIdentifier == null) {
            bannerImage = exhibit.getImage();
        } else {
            bannerImage = exhibit
                    .getDocument()
                    .findFirst(SACOAStandardImage.class, "identifier", bannerImageIdentifier);
        }
        if (bannerImage != null) {
            // One variable holds first the banner title text and then the details text.
            String displayName;
            listView.setImageBanner(Uri.fromFile(bannerImage.getDocument().getPath(bannerImage)));

            ColorPair textColor = ModelUtil.getTextColors(exhibit);
            listView.setBannerTitleColors(textColor.first, textColor.second);
            // The title falls back from the long display name to the display name, and it is set
            // only if one of them is non-null.
            displayName = ModelUtil.getLongDisplayName(exhibit);
            if (displayName == null)
                displayName = exhibit.getDisplayName();
            if (displayName != null)
                listView.setBannerTitle(displayName);

            // The details fall back from the artist name to the short description text, and they
            // are also set only when non-null.
            displayName = ModelUtil.getArtistName(exhibit);
            if (displayName == null)
                displayName = exhibit.getShortDescriptionText();
            if (displayName != null)
                listView.setBannerDetails(displayName);
        }
        listView.setMinimumVisibleRows(minimumRows);
        listView.setAdapter(entityAdapter);
    }
}
