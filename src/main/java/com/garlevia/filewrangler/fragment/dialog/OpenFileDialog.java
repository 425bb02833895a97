/*
 * Confirms opening a file, or for an archive offers to extract it. newInstance stores the node's
 * name, URI string, archive flag and the launching Intent as arguments, and onCreate copies them
 * into fields. onCreateDialog picks the extract or open variant from the archive flag. In the
 * archive variant, Extract hands the URI to the listener, and an Open button is added only when an
 * Intent exists. In the open variant, Yes starts the Intent; both Yes and No go through
 * dialogFinished, which clears the "show_open_confirmation" preference when the checkbox is
 * ticked.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;

public class OpenFileDialog extends DialogFragment {
    private static final String INTENT_KEY = "intent";
    private static final String FILE_NAME_KEY = "file_name";
    private static final String NODE_URI_KEY = "node_uri";
    private static final String IS_ARCHIVE_KEY = "archive";

    private Intent intent;
    private String fileName, nodeUri;
    private boolean isArchive;
    private CheckBox doNotShowCheckbox;
    /**
     * Host activity listener, set in onAttach; only the extract variant calls it.
     */
    private FileOperationDialogListener callback;
    
    public OpenFileDialog()
    {
    }
    
    public static OpenFileDialog newInstance(File node, Intent intent)
    {
        OpenFileDialog dialog = new OpenFileDialog();

        Bundle args = new Bundle();
        args.putString(FILE_NAME_KEY, node.getName());
        args.putString(NODE_URI_KEY, node.getUriString());
        args.putParcelable(INTENT_KEY, intent);
        args.putBoolean(IS_ARCHIVE_KEY, node.isArchive());
        
        dialog.setArguments(args);
        return dialog;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        Bundle args = getArguments();
        fileName = args.getString(FILE_NAME_KEY);
        nodeUri = args.getString(NODE_URI_KEY);
        intent = (Intent) args.getParcelable(INTENT_KEY);
        isArchive = args.getBoolean(IS_ARCHIVE_KEY);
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
            throw new ClassCastException(activity.toString() + " must implement NodeRenameDialogListener");
        }
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
        
        // A non-archive node with no Intent has nothing to open, so its dialog is closed right
        // after it starts. An archive dialog stays, because extraction is still possible.
        if (intent == null && !isArchive)
        {
            this.getDialog().dismiss();
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = null;
        
        if (isArchive)
        {
            dialog = createExtractDialog();
        }
        else
        {
            dialog = createOpenDialog();
        }
        
        return dialog;
    }
    
    private Dialog createExtractDialog()
    {
        // setCancelable(false) means back does not close this dialog; only its buttons do.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
            .setMessage(getString(R.string.open_archive_message, fileName))
            .setCancelable(false)
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            {
                // No does nothing beyond the dismissal that an AlertDialog button click already
                // performs.
                public void onClick(DialogInterface dialog, int id)
                {
                }
            })
            .setPositiveButton(getString(R.string.extract), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    callback.startExtract(nodeUri);
                }
            }).create();
        
        // The neutral button is added to the created dialog before it is shown, so it appears
        // alongside the other two.
        if (intent != null)
        {
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.open),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        startActivity(intent);
                    }
                });
        }
        
        return dialog;
    }
    
    private Dialog createOpenDialog()
    {
        View contentView = View.inflate(getActivity(), R.layout.open_file, null);
        TextView dialogMessage = (TextView) contentView.findViewById(R.id.open_message);
        
        dialogMessage.setText(getString(R.string.open_file_dialog_message, fileName));
        
        // Only the open variant sets this field, and dialogFinished is only reached from that
        // variant's buttons.
        doNotShowCheckbox = (CheckBox) contentView.findViewById(R.id.do_not_show);
        
        return new AlertDialog.Builder(getActivity())
            .setView(contentView)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialogFinished();
                }
            })
            .setPositiveButton(getString(R.string.yes),  new DialogInterface.OnClickListener()
            { 
                public void onClick(DialogInterface dialog, int id)
                {
                    startActivity(intent);
                    dialogFinished();
                }
            }).create();
    }
    
    private void dialogFinished()
    {
        // commit writes the preference at once; it is written only when the box is ticked.
        if (doNotShowCheckbox.isChecked())
        {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor edit = preferences.edit();
            edit.putBoolean("show_open_confirmation", false);
            edit.commit();
        }
    }
}
