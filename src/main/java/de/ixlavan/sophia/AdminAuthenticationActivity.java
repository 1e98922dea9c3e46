/*
 * Gates the admin screen behind the password from the app configuration. onCreate reads the
 * password once into a field and opens the admin screen at once when it is null or empty.
 * Otherwise it builds a form whose OK button compares the entry with that field. A match starts
 * AdminActivity and finishes this screen; a miss clears the entry and shows a toast.
 */
package de.ixlavan.sophia;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import de.ixlavan.sophia.app.AppConfig;

/**
 * Asks for the administrator password of the configuration and opens {@link AdminActivity} when
 * it matches. Without a configured password the admin screen opens straight away.
 */
public class AdminAuthenticationActivity extends VolumeControlledActivity
{
    private static final String LOG_TAG = "AdminAuthentication";

    private String adminPassword;
    private EditText passwordEntry;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            adminPassword = AppConfig.read(this, false).settings.adminPassword;
        }
        catch (Exception e) {
            // Without a readable configuration nobody is let in.
            Log.e(LOG_TAG, "The configuration cannot be read.", e);
            finish();
            return;
        }
        // An empty password counts as none set, so the form is skipped and setContentView is never
        // called.
        if (adminPassword == null || adminPassword.isEmpty()) {
            openAdministration();
            return;
        }

        setContentView(R.layout.navigation_with_content);
        navigationBar.setTitle(getString(R.string.admin_title));
        navigationBar.getLeftButton().setOnClickListener(v -> finish());

        final LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        passwordEntry = new EditText(this);
        passwordEntry.setHint(R.string.admin_password_hint);
        passwordEntry.setInputType(
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(passwordEntry);
        final Button okButton = new Button(this);
        okButton.setText(R.string.global_ok);
        okButton.setOnClickListener(v -> checkPassword());
        form.addView(okButton);
        ((ViewGroup) findViewById(R.id.content_container)).addView(form);
    }


    private void checkPassword()
    {
        // An exact string comparison. adminPassword is non-null and non-empty here, since the form
        // is only built after that check in onCreate.
        if (adminPassword.equals(passwordEntry.getText().toString())) {
            openAdministration();
        }
        else {
            // Clearing the field makes the next attempt start from an empty entry.
            passwordEntry.setText("");
            Toast.makeText(this, R.string.admin_password_wrong, Toast.LENGTH_SHORT).show();
        }
    }


    private void openAdministration()
    {
        startActivity(new Intent(this, AdminActivity.class));
        // Finishing removes the password form from the back stack, so leaving the admin screen
        // does not land on it again.
        finish();
    }

} // end: class AdminAuthenticationActivity
