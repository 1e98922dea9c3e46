/*
 * Base for fragments that read a document through the content service, which it binds in onCreate
 * and unbinds in onDestroy. Subclasses learn of the binding through the consumer callbacks, check
 * readiness with isContentServiceAvailable and read the service through getContentService. Which
 * document to read comes from the fragment's arguments.
 */
package de.ixlavan.sophia.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import de.ixlavan.sophia.document.DocumentIdentifier;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

/**
 * A fragment showing a part of the document named by its {@link #DOCUMENT_IDENTIFIER} argument.
 * It binds the content service itself.
 */
public class BaseDocumentFragment extends Fragment implements ServiceConsumer<ContentService> {
    /**
     * Argument key for a Bundle holding "id" and "version", which getDocumentIdentifier turns back
     * into a DocumentIdentifier.
     */
    public static final String DOCUMENT_IDENTIFIER = "BaseDocumentFragment.documentIdentifier";

    private LocalServiceConnection<ContentService> serviceConnection;
    /**
     * Kept so that onDestroy unbinds from the same context that bound, either the parent activity
     * or the fragment's own.
     */
    private Context bindContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inside a tab host the parent binds, as in SOPHiADocumentActivity.
        final Activity activity = getActivity();
        bindContext = activity.getParent() != null ? activity.getParent() : activity;
        serviceConnection = new LocalServiceConnection<>(this);
        bindContext.bindService(new Intent(activity, ContentService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the field makes the unbind happen at most once and makes
        // isContentServiceAvailable and getContentService report no service afterwards.
        if (serviceConnection != null) {
            bindContext.unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Empty hooks; subclasses override them to react once the service is bound or lost.
     */
    @Override
    public void onServiceConnected(ContentService service) {
    }

    @Override
    public void onServiceDisconnected() {
    }

    protected DocumentIdentifier getDocumentIdentifier() {
        // Rebuilt from the arguments on each call rather than cached.
        return new DocumentIdentifier(getArguments().getBundle(DOCUMENT_IDENTIFIER));
    }

    protected boolean isContentServiceAvailable() {
        return serviceConnection != null && serviceConnection.isConnected();
    }

    protected ContentService getContentService() {
        return serviceConnection != null ? serviceConnection.getService() : null;
    }

    /**
     * @throws IllegalStateException when the activity does not implement the listener interface
     */
    protected void checkActivityInterface(Activity activity, Class<?> listenerInterface) {
        // Run from onAttach, so a host activity without the listener fails at once rather than at
        // the first callback.
        if (!listenerInterface.isInstance(activity)) {
            throw new IllegalStateException(activity.getClass().getName() + " must implement "
                    + listenerInterface.getName());
        }
    }
}
