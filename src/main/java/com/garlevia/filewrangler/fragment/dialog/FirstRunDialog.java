/*
 * Shows a one-time welcome alert with Close and Help buttons; building it stores first_run as
 * false in the default shared preferences, and Help starts HelpActivity.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.garlevia.filewrangler.HelpActivity;
import com.garlevia.filewrangler.R;

/**
 * Welcome shown on the very first start; once shown, first_run is stored as false. Help opens the
 * help pages.
 */
public class FirstRunDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The flag is written when the dialog is built, before any button is pressed, so a
        // dismissed or rotated welcome still counts as seen; commit writes synchronously on the
        // calling thread.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
            .putBoolean("first_run", false).commit();

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.first_run_title)
            .setMessage(R.string.first_run_message)
            .setNegativeButton(R.string.close, null)
            .setPositiveButton(R.string.help, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Help only starts the help screen; the dialog is dismissed by the button as
                    // usual.
                    startActivity(new Intent(getActivity(), HelpActivity.class));
                }
            })
            .create();
    }
}
