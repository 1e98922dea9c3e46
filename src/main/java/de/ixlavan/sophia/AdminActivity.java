/*
 * Builds the admin screen in code inside the layout's content container. It has a checkbox that
 * writes the museum mode to AppState on every change, and a button that moves on to document
 * management and finishes this screen. The left navigation button starts the launcher in a cleared
 * task, so every screen above it goes away and the launcher chooses again what to open.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import de.ixlavan.sophia.app.AppState;

/**
 * The admin screen: switches the museum mode and leads to the document management. Leaving it
 * restarts the app from its start, so the mode takes effect.
 */
public class AdminActivity extends VolumeControlledActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.navigation_with_content);
        navigationBar.setTitle(getString(R.string.admin_title));
        // NEW_TASK with CLEAR_TASK drops the whole back stack, so screens opened under the old
        // mode are no longer reachable by back.
        navigationBar.getLeftButton().setOnClickListener(v -> {
            startActivity(new Intent(this, SOPHiAndroidActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
        });

        final LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        final CheckBox museumMode = new CheckBox(this);
        museumMode.setText(R.string.admin_museum_mode);
        // The box is set from the stored mode before the listener is attached, so this initial
        // value is not written back.
        museumMode.setChecked(AppState.inMuseumMode(this));
        museumMode.setOnCheckedChangeListener(
            (button, isChecked) -> AppState.setMuseumMode(this, isChecked));
        content.addView(museumMode);
        final Button documents = new Button(this);
        documents.setText(R.string.admin_documents);
        documents.setOnClickListener(v -> {
            startActivity(new Intent(this, DocumentManagementActivity.class));
            finish();
        });
        content.addView(documents);
        ((ViewGroup) findViewById(R.id.content_container)).addView(content);
    }

} // end: class AdminActivity
