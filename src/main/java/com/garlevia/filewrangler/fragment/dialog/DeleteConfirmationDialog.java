/*
 * Shows a yes/no alert whose message includes how many node URIs it was given, and on Yes passes
 * that same list to the hosting activity's deleteFiles. The URIs travel in the argument bundle
 * rather than a field, so they survive the dialog being recreated.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garlevia.filewrangler.FileBrowserActivity;
import com.garlevia.filewrangler.R;

import java.util.ArrayList;

/**
 * Asks before deleting the given nodes; Yes hands them to the activity to delete.
 */
public class DeleteConfirmationDialog extends DialogFragment {
    private static final String NODE_URIS_KEY = "node_uris";

    public static DeleteConfirmationDialog newInstance(ArrayList<String> uris) {
        DeleteConfirmationDialog dialog = new DeleteConfirmationDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(NODE_URIS_KEY, uris);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is read back from the arguments on each creation, and its size is the format
        // argument of the message, so an empty list gives a count of 0 but still offers Yes.
        final ArrayList<String> uris = getArguments().getStringArrayList(NODE_URIS_KEY);

        return new AlertDialog.Builder(getActivity())
            .setTitle(R.string.delete_confirmation_title)
            .setMessage(getString(R.string.delete_confirmation_message, uris.size()))
            .setNegativeButton(R.string.no, null)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                // The cast requires the host to be FileBrowserActivity; under any other host the
                // click throws ClassCastException.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((FileBrowserActivity) getActivity()).deleteFiles(uris);
                }
            })
            .create();
    }
}
