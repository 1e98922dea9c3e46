package de.ixlavan.sophia.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import de.ixlavan.sophia.EmbeddedDocumentActivity;
import de.ixlavan.sophia.ExhibitActivity;
import de.ixlavan.sophia.HtmlContentActivity;
import de.ixlavan.sophia.LanguageSelectionActivity;
import de.ixlavan.sophia.PlayerActivity;
import de.ixlavan.sophia.SOPHiADocumentActivity;
import de.ixlavan.sophia.app.AppState;
import de.ixlavan.sophia.content.ContentInfo;
import de.ixlavan.sophia.document.Document;
import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.document.DocumentInfo;
import de.ixlavan.sophia.model.SACOLanguage;
import de.ixlavan.sophia.model.SACOStandardPresentation;
import de.ixlavan.sophia.service.ContentService;

import java.io.File;

/**
 * Opens the screens for documents, their exhibits and presentations, and HTML content.
 */
public final class RoutingUtils {

    private RoutingUtils() {
    }

    /**
     * Makes the document the active one (and the default, when none is set) and opens it: the
     * language selection when it has several languages, else the document screen.
     *
     * @return false, when the document is obsolete or the service cannot open it
     */
    public static boolean selectDocument(DocumentInfo docInfo, Activity activity, ContentService service) {
        final DocumentIdentifier identifier = (DocumentIdentifier) docInfo.identifier;
        final Document document = docInfo.isObsolete() ? null : service.getDocument(identifier);
        if (document == null) {
            return false;
        }

        AppState.setActiveDocument(docInfo, activity);
        if (AppState.getDefaultDocumentIdentifier(activity) == null) {
            AppState.setDefaultDocument(docInfo, activity);
        }

        final Intent intent;
        if (document.find(SACOLanguage.class, null).size() > 1) {
            intent = new Intent(activity, LanguageSelectionActivity.class)
                    .putExtra(LanguageSelectionActivity.DOCUMENT_IDENTIFIER, identifier.getBundle());
        } else {
            intent = new Intent(activity, EmbeddedDocumentActivity.class)
                    .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, identifier.getBundle());
        }
        activity.startActivity(intent);
        return true;
    }

    /**
     * Opens the exhibit with the given identifier (its keypad number).
     */
    public static void displayContentItem(Context context, DocumentIdentifier documentIdentifier, String identifier) {
        context.startActivity(new Intent(context, ExhibitActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(ExhibitActivity.EXHIBIT_IDENTIFIER, identifier));
    }

    public static void displayPresentation(Activity activity, DocumentIdentifier documentIdentifier,
                                           SACOStandardPresentation presentation) {
        activity.startActivity(new Intent(activity, PlayerActivity.class)
                .putExtra(SOPHiADocumentActivity.DOCUMENT_IDENTIFIER, documentIdentifier.getBundle())
                .putExtra(PlayerActivity.PRESENTATION_ID, presentation.getId()));
    }

    /**
     * Shows the index.html of the content's folder.
     */
    public static void displayHtmlContent(Context context, ContentInfo contentInfo) {
        context.startActivity(new Intent(context, HtmlContentActivity.class)
                .putExtra(HtmlContentActivity.HTML_URI,
                        Uri.fromFile(new File(contentInfo.contentPath, "index.html")).toString()));
    }
}
