package de.ixlavan.sophia.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Shows an alert with the message in the argument "alertMessage" and a button labelled by
 * "alertPositiveText" that closes it.
 */
public class AlertDialogFragment extends DialogFragment
{
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
            .setMessage(args.getString("alertMessage"))
            .setPositiveButton(args.getString("alertPositiveText"), null)
            .create();
    }
}
