/*
 * Shows a dialog that asks for a new name for a file or folder node and reports the result to the
 * host activity's listener. newInstance stores the node, an optional operation id and optional
 * starting text as arguments. onCreate reads them back and picks the starting text: text saved
 * across recreation first, then the given initial text, then the node's current name.
 * onCreateDialog builds the text field: Rename sends the typed name with the node URI, and Cancel
 * reports cancellation. isDismissed is shared by the buttons, onCancel and onPause, so a pause
 * cancels the rename only if no other outcome was already reported.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.operation.FileOperationProtocol;
import com.garlevia.filewrangler.operation.ParcelableNodeData;

public class NodeRenameDialog extends DialogFragment implements FileOperationProtocol
{
    /**
     * Argument and saved-state keys; the same constant must be used to write and read each value.
     */
    private static final String OPERATION_ID = "operationId";
    private static final String SOURCE_NODE = "sourceNode";
    private static final String INITIAL_INPUT = "initialInput";
    private static final String USER_INPUT = "userInput";

    /**
     * Null means no operation id was given; onPause and onCancel then send no callback.
     */
    private Integer operationId = null;
    private ParcelableNodeData sourceNode;
    private String defaultInput;
    private FileOperationDialogListener callback;
    private EditText userInputView = null;
    /**
     * Set by either button and by onCancel so that the later onPause does not also report a
     * cancel.
     */
    private boolean isDismissed = false;

    public NodeRenameDialog() {}

    public static NodeRenameDialog newInstance(Integer operationId, ParcelableNodeData sourceNode, String initialInput)
    {
        NodeRenameDialog dialog = new NodeRenameDialog();
        Bundle args = new Bundle();
        args.putParcelable(SOURCE_NODE, sourceNode);

        // A null id is simply not stored, and onCreate then leaves the field null because the key
        // is absent.
        if (operationId != null)
        {
            args.putInt(OPERATION_ID, operationId);
        }

        if (initialInput != null)
        {
            args.putString(INITIAL_INPUT, initialInput);
        }

        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Keeps the typed text across recreation; onCreate prefers it over the initial input.
        outState.putString(USER_INPUT, userInputView.getText().toString());
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the listener, otherwise attaching fails with a
            // ClassCastException.
            callback = (FileOperationDialogListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement NodeRenameDialogListener");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // During a configuration change, such as rotation, the fragment is recreated with its
        // saved text, so only a real pause cancels.
        boolean isConfiguration = getActivity().isChangingConfigurations();

        // Cancels only when an id exists and no button or back press has already reported an
        // outcome.
        if (!isConfiguration && operationId != null && !isDismissed)
        {
            callback.onCancelRename(operationId);
            this.dismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args.containsKey(OPERATION_ID))
        {
            this.operationId = args.getInt(OPERATION_ID);
        }

        sourceNode = getArguments().getParcelable(SOURCE_NODE);

        // Precedence: saved user text, then the given initial text, then the node's own name.
        if (savedInstanceState != null)
        {
            defaultInput = savedInstanceState.getString(USER_INPUT);
        }
        else if (args.containsKey(INITIAL_INPUT))
        {
            defaultInput = args.getString(INITIAL_INPUT);
        }
        else
        {
            defaultInput = this.sourceNode.getNodeName();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        View contentView = View.inflate(getActivity(), R.layout.dialog_text_input, null);
        userInputView = (EditText) contentView.findViewById(R.id.text);

        userInputView.setText(defaultInput);

        // For "report.txt" the first dot is at 6, so characters 0 to 6 ("report") are selected and
        // ".txt" stays. For ".bashrc" the dot is at 0, which gives null, so all the text is
        // selected.
        Integer stopIndex = getIndexOfExtension();

        // Folders always get select-all, even when their name contains a dot.
        if ((!sourceNode.isDirectory()) && stopIndex != null)
        {
            userInputView.setSelectAllOnFocus(false);
            userInputView.setSelection(0, stopIndex);
        }
        else
        {
            userInputView.setSelectAllOnFocus(true);
        }

        String title;

        if (sourceNode.isDirectory())
        {
            title = getString(R.string.rename_folder_dialog_title);
        }
        else
        {
            title = getString(R.string.rename_file_dialog_title);
        }

        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(contentView)
            .setTitle(title).setIcon(R.drawable.fw_edit).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener()
                    {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    isDismissed = true;
                    callback.onCancelRename(operationId);
                }
            }).setPositiveButton(getString(R.string.rename), new DialogInterface.OnClickListener()
                    {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    String name = userInputView.getText().toString();
                    isDismissed = true;
                    callback.onRenameNode(operationId, sourceNode.getNodeURI(), name);
                }
            }).create();

        // Touching outside no longer closes the dialog, but back still does and goes through
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);
        // Asks for the soft keyboard to be shown as soon as the dialog window appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        // Back minimizes the operation instead of cancelling it, and only when an operation id
        // exists. isDismissed keeps the pause that follows from cancelling it.
        isDismissed = true;
        if (operationId != null)
            callback.onMinimizeOperation(this.operationId);
    }

    /**
     * Returns the index of the first dot, or null when there is no dot or the name starts with
     * one. For "a.tar.gz" this is 1, so only "a" is selected.
     */
    private Integer getIndexOfExtension()
    {
        Integer integer = null;
        if (defaultInput.contains("."))
        {
            int index = defaultInput.indexOf(".");
            if (index != 0)
            {
                integer = index;
            }
        }

        return integer;
    }
}
