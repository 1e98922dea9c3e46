/*
 * Shows a document at up to three levels in the content container. While the document is not
 * installed it shows an HTML page; once installed it shows the tour list; a chosen tour's exhibit
 * list is pushed on the fragment back stack. The service connection and onResume both call
 * showContent, which swaps the first two and keeps a fragment that already fits the case. A
 * back-stack listener keeps the title and back button in step with the level shown. Inside a tab,
 * the parent's navigation bar, title and back handling are used, with this activity registered
 * under its tab name.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;
import de.ixlavan.sophia.content.ContentState;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.fragment.BaseDocumentFragment;
import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.fragment.TourSelectionFragment;
import de.ixlavan.sophia.model.SACOContainer;
import de.ixlavan.sophia.model.SACOExhibit;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.util.ModelUtil;
import de.ixlavan.sophia.util.RoutingUtils;
import de.ixlavan.sophia.widget.ListView;
import de.ixlavan.sophia.widget.NavigationBar;
import de.ixlavan.sophia.widget.adapter.EntityAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The document screen: the document's tours, a tour's exhibits and, with the keypad, an exhibit
 * by its number. Shown in a tab of {@link SOPHiATabbedActivity} (its parent) or alone. While the
 * document is not installed, the HTML page of the tab is shown instead.
 */
public class EmbeddedDocumentActivity extends SOPHiADocumentActivity implements
        TourSelectionFragment.TourSelectionListener, SOPHiATabbedActivity.BackButtonHandler
{
    /**
     * Intent extras read in onCreate. HTML_TAB_CONTENT holds a Bundle for
     * AppConfig.TabContent.fromBundle, and HTML_FILE_NAME holds the page's file name inside that
     * content's path.
     */
    public static final String ROOT_TITLE        = "EmbeddedDocumentActivity.rootTitle";
    public static final String FORCE_KEYPAD      = "EmbeddedDocumentActivity.forceKeypad";
    public static final String USE_KEYPAD_SWITCH = "EmbeddedDocumentActivity.useKeypadSwitch";
    public static final String TAB_NAME          = "EmbeddedDocumentActivity.tabName";
    public static final String HTML_TAB_CONTENT  = "EmbeddedDocumentActivity.htmlTabContent";
    public static final String HTML_FILE_NAME    = "EmbeddedDocumentActivity.htmlFileName";

    /**
     * Argument keys for ExhibitListFragment: the tour's container id and the title shown while
     * that tour is open.
     */
    private static final String TOUR_ID = "EmbeddedDocumentActivity.tourId";
    private static final String TOUR_TITLE = "EmbeddedDocumentActivity.tourTitle";

    private String               rootTitle;
    private String               tabName;
    /** Only the keypad, no tour list. */
    private boolean              forceKeypad;
    private boolean              useKeypad;
    private AppConfig.TabContent htmlContent;
    private EditText             keypadNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        rootTitle = intent.getStringExtra(ROOT_TITLE);
        tabName = intent.getStringExtra(TAB_NAME);
        forceKeypad = intent.getBooleanExtra(FORCE_KEYPAD, false);
        // The keypad switch alone shows the keypad beside the tour list. forceKeypad also shows
        // it, and in showContent it keeps the tour list out.
        useKeypad = forceKeypad || intent.getBooleanExtra(USE_KEYPAD_SWITCH, false);
        htmlContent = AppConfig.TabContent.fromBundle(intent.getBundleExtra(HTML_TAB_CONTENT));

        setContentView(R.layout.document_screen);
        keypadNumber = (EditText) findViewById(R.id.keypad_number);
        findViewById(R.id.keypad_button).setOnClickListener(v -> openExhibitByNumber());
        navigationBar.setButtonIcon(NavigationBar.LEFT, R.string.icon_chevron_left);
        navigationBar.getLeftButton().setOnClickListener(v -> onBackPressed());
        // Fires after every push and pop, so returning to the tour list restores the root title
        // and hides back again.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateNavigation);
        // Inside a tab the parent's navigation bar is used, and the parent asks us about back.
        if (getParent() != null) {
            navigationBar.setVisibility(View.GONE);
            // Without a tab name there is no key to register under, so the parent is not asked
            // about back for this activity.
            if (tabName != null) {
                ((SOPHiATabbedActivity) getParent()).addBackButtonHandler(tabName, this);
            }
        }
    }


    @Override
    protected void onResume()
    {
        super.onResume();
        updateNavigation();
        // The document may have been installed meanwhile.
        if (isContentServiceAvailable()) {
            showContent(getContentService());
        }
    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Undoes the onCreate registration under the same tab name.
        if (getParent() != null && tabName != null) {
            ((SOPHiATabbedActivity) getParent()).removeBackButtonListener(tabName);
        }
    }


    @Override
    public void onServiceConnected(ContentService service)
    {
        showContent(service);
    }


    /**
     * Shows the HTML page (if any) while the document is not installed, else the tours (unless
     * only the keypad is wanted). A fragment already shown for the same case is kept.
     */
    private void showContent(ContentService service)
    {
        final boolean installed =
            service.getContentState(getDocumentIdentifier()) == ContentState.INSTALLED;
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_container);
        // Set on every call, so the keypad follows the install state even when the fragment below
        // is kept.
        findViewById(R.id.keypad).setVisibility(installed && useKeypad ? View.VISIBLE : View.GONE);
        // Example: installed with the tour list shown, the method returns and keeps it; installed
        // with the HTML page shown, tours replace the page; not installed without htmlContent,
        // nothing changes.
        final Fragment fragment;
        final Bundle args = new Bundle();
        if (! installed) {
            // Without an HTML page nothing is shown until the document is installed.
            if (htmlContent == null || current instanceof HTMLFragment) {
                return;
            }
            fragment = new HTMLFragment();
            // The page URI joins the HTML content's path from the service with the file name from
            // the intent, as a file URI.
            args.putString(HTMLFragment.HTML_URI, Uri.fromFile(new File(
                service.getContentPath(htmlContent.getContentIdentifier()),
                getIntent().getStringExtra(HTML_FILE_NAME))).toString());
        }
        else {
            // Any non-HTML fragment, such as the tours or a pushed exhibit list, is kept; only the
            // HTML page gets replaced by tours.
            if (forceKeypad || (current != null && ! (current instanceof HTMLFragment))) {
                return;
            }
            fragment = new TourSelectionFragment();
            args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, getDocumentIdentifier().getBundle());
        }
        fragment.setArguments(args);
        // This replace is not added to the back stack, so back never returns from the tours to the
        // HTML page.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_container, fragment).commit();
    }


    /**
     * Called by the tour list. The exhibit list replaces it on the back stack, so back pops to the
     * tours and the back-stack listener restores the title and button.
     */
    @Override
    public void onTourSelected(DocumentIdentifier documentIdentifier, SACOContainer container)
    {
        final Bundle args = new Bundle();
        args.putBundle(BaseDocumentFragment.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle());
        args.putInt(TOUR_ID, container.getId());
        args.putString(TOUR_TITLE, container.getDisplayName());
        final Fragment fragment = new ExhibitListFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.content_container, fragment).addToBackStack(null).commit();
    }


    /**
     * Opens the exhibit whose identifier is the entered number; an unknown number is refused.
     */
    private void openExhibitByNumber()
    {
        // Surrounding spaces are trimmed, so " 12 " is looked up as "12".
        final String number = keypadNumber.getText().toString().trim();
        final Document document = getContentService().getDocument(getDocumentIdentifier());
        // A null document is refused in the same way as an unknown number.
        if (document != null && document.findFirst(SACOExhibit.class, "identifier", number) != null) {
            // The field is cleared only on success, so a wrong number stays visible for
            // correction.
            keypadNumber.setText("");
            RoutingUtils.displayContentItem(this, getDocumentIdentifier(), number);
        }
        else {
            Toast.makeText(this, R.string.doc_unknown_exhibit, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Title and back button follow the shown level: the tours or one tour's exhibits.
     */
    private void updateNavigation()
    {
        final Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_container);
        final boolean showsTour = current instanceof ExhibitListFragment;
        // The tour title comes from the fragment's own arguments, set in onTourSelected.
        setTitle(showsTour ? current.getArguments().getString(TOUR_TITLE) : rootTitle);
        if (getParent() != null) {
            ((SOPHiATabbedActivity) getParent()).setBackButtonVisible(showsTour);
        }
        else {
            navigationBar.setButtonVisibility(NavigationBar.LEFT, showsTour);
        }
    }


    @Override
    public void setTitle(CharSequence title)
    {
        // Inside a tab, the parent's navigation bar is the visible one, so the title goes there.
        if (getParent() != null) {
            getParent().setTitle(title);
        }
        else {
            navigationBar.setTitle(title);
        }
    }


    @Override
    public boolean handleBackButtonPressed()
    {
        // Pops one level at once. It returns false on an empty stack, which lets the parent handle
        // back itself.
        return getSupportFragmentManager().popBackStackImmediate();
    }


    @Override
    public boolean isDisplayingBackButton()
    {
        // True only while an exhibit list is pushed, since onTourSelected is the only place that
        // adds to the back stack.
        return getSupportFragmentManager().getBackStackEntryCount() > 0;
    }


    @Override
    public void onBackPressed()
    {
        // In a tab the parent decides, asking handleBackButtonPressed first.
        if (getParent() != null) {
            ((SOPHiATabbedActivity) getParent()).onBackPressed();
        }
        else {
            // Alone, the default handling pops the fragment back stack before finishing.
            super.onBackPressed();
        }
    }


    /**
     * The exhibits of one tour; a tap opens the exhibit.
     */
    public static class ExhibitListFragment extends BaseDocumentFragment
    {
        /**
         * Null while no view exists. onServiceConnected checks it, so data is set only on a live
         * view.
         */
        private ListView<SACOExhibit> list;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            list = new ListView<>(getActivity());
            list.setOnItemClickListener(item -> RoutingUtils.displayContentItem(getActivity(),
                getDocumentIdentifier(), item.getIdentifier()));
            // Whichever comes second, the view or the service, fills the list. When the service is
            // already there, this call does it.
            if (isContentServiceAvailable()) {
                setupViewData(getContentService());
            }
            return list;
        }

        @Override
        public void onServiceConnected(ContentService service)
        {
            super.onServiceConnected(service);
            if (list != null) {
                setupViewData(service);
            }
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            // Dropped so that a service connection arriving after the view is gone does not touch
            // a discarded list.
            list = null;
        }

        private void setupViewData(ContentService service)
        {
            final Document document = service.getDocument(getDocumentIdentifier());
            final SACOContainer tour =
                document.findFirst(SACOContainer.class, "id", getArguments().getInt(TOUR_ID));
            // Copied before sorting, so the tour's own exhibit list keeps its order.
            final List<SACOExhibit> exhibits = new ArrayList<>(tour.getExhibits());
            Collections.sort(exhibits, ModelUtil.DEFAULT_ENTITY_COMPARATOR);
            final EntityAdapter<SACOExhibit> adapter = new EntityAdapter<>(getActivity(), exhibits);
            adapter.setListItemTemplate(ModelUtil.createListItemTemplate(document.getUIStrings()));
            list.setAdapter(adapter);
        }
    }

} // end: class EmbeddedDocumentActivity
