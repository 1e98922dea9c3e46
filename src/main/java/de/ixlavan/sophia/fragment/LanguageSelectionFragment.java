/*
 * Shows a document's languages in a list and reports a tap to the host activity. The list can be
 * created before or after the content service binds, so both onCreateView and onServiceConnected
 * fill it, each only when the other half is ready. The host must implement
 * LanguageSelectionListener, which onAttach enforces.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.util.Collections;
import java.util.List;

/**
 * Lists the languages of a document; a tap hands the language to the activity.
 */
public class LanguageSelectionFragment extends BaseDocumentFragment {
    private ListView<SACOLanguage> list;
    private LanguageSelectionListener selectionListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        checkActivityInterface(activity, LanguageSelectionListener.class);
        // The cast cannot fail, because checkActivityInterface has just thrown for any other
        // activity.
        selectionListener = (LanguageSelectionListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new ListView<>(getActivity());
        // The listener gets the document that the tapped entity was loaded from.
        list.setOnItemClickListener(item -> selectionListener.onLanguageSelected(item.getDocument(), item));
        // Covers a service that bound before the view existed; onServiceConnected then found no
        // list and did nothing.
        if (isContentServiceAvailable()) {
            setupViewData(getContentService());
        }
        return list;
    }

    @Override
    public void onServiceConnected(ContentService service) {
        super.onServiceConnected(service);
        // Without a view there is nothing to fill yet; onCreateView will fill it once the view
        // exists.
        if (list != null) {
            setupViewData(service);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the list keeps a later connection from filling a view that is gone.
        list = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        selectionListener = null;
    }

    private void setupViewData(ContentService service) {
        Document document = service.getDocument(getDocumentIdentifier());
        List<SACOLanguage> languages = document.find(SACOLanguage.class, null);
        // Sorted before display because find returns rows in the order the database yields them.
        Collections.sort(languages, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
        list.setAdapter(new EntityAdapter<>(getActivity(), languages));
    }

    public interface LanguageSelectionListener {
        void onLanguageSelected(Document document, SACOLanguage language);
    }
}
