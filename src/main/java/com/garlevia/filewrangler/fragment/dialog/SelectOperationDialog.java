/*
 * Asks whether a list of file paths should be moved or copied to a target path, and forwards the
 * choice to the host activity's listener. newInstance stores the paths, the target and an
 * initiator id as arguments. onCreateDialog reads them back, builds the item list, and passes the
 * same three values on with the choice. Move is listed only when MoveOperation.isValidMove accepts
 * the paths and target. Choosing Cancel sends no callback.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.operation.MoveOperation;

import java.util.ArrayList;
import java.util.List;

public class SelectOperationDialog extends DialogFragment
{
    private static final String FILE_PATHS_DATA = "filePaths";
    private static final String TARGET_PATH_DATA = "targetPath";
    private static final String INITIATOR_ID_DATA = "initiatorId";

    /**
     * Host activity listener, set in onAttach; the cast fails if the activity does not implement
     * it.
     */
    private FileOperationDialogListener callback;

    public SelectOperationDialog() {}

    public static SelectOperationDialog newInstance(ArrayList<String> files, String targetPath, int initiatorId)
    {
        SelectOperationDialog dialog = new SelectOperationDialog();
        Bundle args = new Bundle();
        args.putStringArrayList(FILE_PATHS_DATA, files);
        args.putString(TARGET_PATH_DATA, targetPath);
        args.putInt(INITIATOR_ID_DATA, initiatorId);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            this.callback = (FileOperationDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement FileOperationDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final ArrayList<String> filePaths = getArguments().getStringArrayList(FILE_PATHS_DATA);
        final String targetPath = getArguments().getString(TARGET_PATH_DATA);
        final int initiatorId = getArguments().getInt(INITIATOR_ID_DATA);

        // Decides whether Move is listed, which also fixes the positions of the items that follow.
        final boolean isMoveShowing = MoveOperation.isValidMove(filePaths, targetPath);

        List<CharSequence> items = new ArrayList<CharSequence>();

        // Move, when shown, is always first, so item 0 means move only in this case.
        if (isMoveShowing)
        {
            items.add(getString(R.string.move));
        }

        items.add(getString(R.string.copy));
        items.add(getString(R.string.cancel));

        return new AlertDialog.Builder(getActivity()).setItems(
            items.toArray(new CharSequence[items.size()]), new DialogInterface.OnClickListener()
                    {
                public void onClick(DialogInterface dialog, int item)
                {
                    // Item positions shift by one when the move entry is not shown
                    if (item == 0 && isMoveShowing)
                    {
                        callback.onStartMoveOperation(filePaths, targetPath, initiatorId);
                    }
                    else if (item == 0 || (item == 1 && isMoveShowing))
                    {
                        callback.onStartCopyOperation(filePaths, targetPath, initiatorId);
                    }
                }
            }).create();
    }
}
