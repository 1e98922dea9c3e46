/*
 * Shows the HTML URI from its intent in an HTMLFragment and keeps the content service bound for
 * its whole lifetime, so getContentService can return it. Back presses first step back through the
 * fragment's history and only then close the activity.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;

import de.ixlavan.sophia.fragment.HTMLFragment;
import de.ixlavan.sophia.service.ContentService;
import de.ixlavan.sophia.service.LocalServiceConnection;
import de.ixlavan.sophia.service.ServiceConsumer;

public class HtmlContentActivity extends VolumeControlledActivity implements
        ServiceConsumer<ContentService>
{
	/** The uri to the HTML content which should be displayed within the activity. */
	public static final String HTML_URI = "HtmlContentActivity.htmlUri";
	
	/**
	 * The tag under which onBackPressed finds the fragment again.
	 */
	private static final String FRAGMENT_TAG = "HtmlContentActivity.html";

	private LocalServiceConnection<ContentService> contentServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Added only on first creation; after recreation the restored fragment keeps its original
        // arguments.
        if (savedInstanceState == null) {
            final HTMLFragment fragment = new HTMLFragment();
            final Bundle args = new Bundle();
            args.putString(HTMLFragment.HTML_URI, getIntent().getStringExtra(HTML_URI));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
		// The activity is its own consumer, and both callbacks are empty; the connection only
		// makes the service reachable.
		contentServiceConnection = new LocalServiceConnection<ContentService>(this);
		bindService(new Intent(this, ContentService.class), contentServiceConnection,
				BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
        if (contentServiceConnection != null) {
            unbindService(contentServiceConnection);
            contentServiceConnection = null;
        }
	}

	// ServiceConsumer callbacks

	@Override
	public void onServiceConnected(ContentService service) {}

	@Override
	public void onServiceDisconnected() {}

	/**
	 * Null after onDestroy has unbound the service.
	 */
	public ContentService getContentService() {
		return contentServiceConnection != null ? contentServiceConnection.getService() : null;
	}

	
    @Override
    public void onBackPressed()
    {
        final HTMLFragment fragment =
            (HTMLFragment)getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        // Default back handling runs when no fragment exists or its history has nothing left.
        if (fragment == null
        || ! fragment.navigateBack()) {
            super.onBackPressed();
        }
    } // end: onBackPressed()
}
