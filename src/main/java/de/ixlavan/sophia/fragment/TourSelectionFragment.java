package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.model.Filter;
import de.ixlavan.sophia.model.SACOAStandardImage;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;
import de.ixlavan.sophia.widget.adapter.StyledListAdapter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Lists the top-level containers of the document as tours, sorted by ModelUtil.TOUR_COMPARATOR,
 * styled from the document's UI strings and topped by an optional banner image. The hosting
 * activity must implement TourSelectionListener; this is checked in onAttach, and the activity
 * receives the clicked container. The list is filled in onCreateView if the content service is
 * already available, otherwise in onServiceConnected while the list still exists.
 */
public class TourSelectionFragment extends BaseDocumentFragment {
    private ListView<SACOContainer> list;
    /**
     * Held from onAttach until onDestroy; item clicks call it with the document identifier and the
     * clicked container.
     */
    private TourSelectionListener selectionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The interface is checked before the cast below relies on it.
        checkActivityInterface(activity, TourSelectionListener.class);
        selectionListener = (TourSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView<>(getActivity());
        list.setMinimumVisibleRows(2);
        list.setOnItemClickListener(item -> selectionListener.onTourSelected(getDocumentIdentifier(), item));
        if (isContentServiceAvailable()) {
            setupViewData(getContentService());
        }
        return list;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        if (list != null) {
            setupViewData(service);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that a later service connection does not fill a destroyed view.
        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selectionListener = null;
    }

    private void setupViewData(ContentService service) {
        Document document = service.getDocument(getDocumentIdentifier());
        // Containers are queried with a null value for the parent container id column.
        List<SACOContainer> topLevelContainers = document.find(SACOContainer.class, new Filter("sacocontainer_parentcontainer_id", null));
        Collections.sort(topLevelContainers, ModelUtil.TOUR_COMPARATOR);
        Map<String, String> attributes = document.getUIStrings();
        // The item template and the banner identifier both come from the same map of the
        // document's UI strings.
        StyledListAdapter.ListItemTemplate listItemTemplate = ModelUtil.createListItemTemplate(attributes);
        Activity activity = getActivity();
        EntityAdapter<SACOContainer> entityAdapter = new EntityAdapter<>(activity, topLevelContainers);
        entityAdapter.setListItemTemplate(listItemTemplate);
        list.setAdapter(entityAdapter);
        // A "bannerImageIdentifier" UI string overrides the default identifier
        // "tourSelectionBanner"; when no image matches, no banner is set.
        final String bannerImageIdentifier = attributes.get("bannerImageIdentifier");
        SACOAStandardImage bannerImage = document.findFirst(
                SACOAStandardImage.class,
                "identifier",
                bannerImageIdentifier == null ? "tourSelectionBanner" : bannerImageIdentifier);
        if (bannerImage != null) {
            list.setImageBanner(Uri.fromFile(document.getPath(bannerImage)));
        }
    }

    public interface TourSelectionListener {
        void onTourSelected(DocumentIdentifier documentIdentifier, SACOContainer container);

    }
}
