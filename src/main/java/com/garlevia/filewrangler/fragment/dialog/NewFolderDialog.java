/*
 * Shows a text-input alert asking for a folder name and reports the result to the hosting
 * activity, which must implement FileOperationDialogListener. newInstance packs the target path,
 * the message, an optional operation id and an optional initial text into the arguments. onCreate
 * reads back the path and id, and onCreateDialog builds the dialog, filling the field from saved
 * state or from the initial text. Create sends the typed name through onCreateNewFolder, Cancel
 * sends onCancelNewFolder, and a back-press sends onMinimizeOperation. isDismissed records that
 * one of these has happened, so that onPause reports a cancel only when nothing has been reported
 * yet.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.garlevia.filewrangler.R;

public class NewFolderDialog extends DialogFragment
{ 
  /**
   * Assigned in onCreateDialog and read by onSaveInstanceState and the Create button, so the
   * dialog must be built before either runs.
   */
  private TextView userInputView = null;

  private static final String USER_INPUT = "userInput";

  private static final String DEFAULT_MESSAGE = "defaultMessage";

  private static final String INITIAL_INPUT = "initialInput";

  private static final String TARGET_PATH = "targetPaths";

  private static final String OPERATION_ID = "operationId";

  /**
   * Stays null when newInstance got a null id; the buttons then pass null to the listener, and
   * onPause and onCancel report nothing.
   */
  private Integer operationId;

  private String targetPath;

  /**
   * Set by either button or by a cancel, so that the onPause that follows does not report a second
   * cancel.
   */
  private boolean isDismissed = false;

  private FileOperationDialogListener callback;
  
  @Override
  public void onSaveInstanceState(Bundle outState) 
  {
    super.onSaveInstanceState(outState);

    // Saving the current text lets getDefaultInput restore what the user typed after a rotation,
    // instead of the initial text.
    outState.putString(USER_INPUT, userInputView.getText().toString());
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    this.targetPath = args.getString(TARGET_PATH);

    // getInt returns 0 for a missing key, so this check is what keeps operationId null when no id
    // was given.
    if (args.containsKey(OPERATION_ID))
    {
      this.operationId = args.getInt(OPERATION_ID);
    }
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try 
    {
      this.callback =
          (FileOperationDialogListener) activity;

    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() +
          " must implement FileOperationListener");
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // During a configuration change the fragment is recreated and the dialog must survive, so only
    // a real leave counts as a cancel.
    boolean isConfiguration =
        getActivity().isChangingConfigurations();

    if (!isConfiguration &&
        this.operationId != null && !isDismissed)
    {
      callback.onCancelNewFolder(operationId);
      dismiss();
    }
  }

  public static NewFolderDialog newInstance(

      Integer operationId,

      String targetPath, 

      String defaultInput,

      String message)
  {
    NewFolderDialog dialog =
        new NewFolderDialog();

    Bundle args = new Bundle();

    args.putString(TARGET_PATH, targetPath);

    args.putString(DEFAULT_MESSAGE, message);

    // The id is stored only when present, which matches the containsKey test in onCreate.
    if (operationId != null)
    {
      args.putInt(OPERATION_ID, operationId);
    }

    if (defaultInput != null)
    {
      args.putString(INITIAL_INPUT, defaultInput);
    }

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) 
  {
    // Get the message passed in the arguments
    String message =
        getArguments().getString(DEFAULT_MESSAGE);

    // Either the saved text or the INITIAL_INPUT argument, which is null when newInstance got a
    // null default.
    String defaultInput =
        getDefaultInput(savedInstanceState);

    View contentView =

        View.inflate(getActivity(),
            R.layout.dialog_text_input, null);

    userInputView =
        (EditText) contentView.findViewById(R.id.text);

    userInputView.setText(defaultInput);
    // Selecting all on focus means typing replaces the suggested name rather than appending to it.
    userInputView.setSelectAllOnFocus(true);

    String title =
        getString(R.string.new_folder_dialog_title);

    Dialog dialog =
        new AlertDialog.Builder(getActivity())

    .setView(contentView)
    .setTitle(title)
    .setMessage(message)
    .setIcon(R.drawable.fw_foldernew)
    .setNegativeButton(getString(R.string.cancel),

        new DialogInterface.OnClickListener()
        {
          public void onClick(
              DialogInterface dialog, int whichButton)
          {
            // Setting isDismissed after the report keeps a later onPause from reporting the cancel
            // again.
            callback.onCancelNewFolder(operationId);

            isDismissed = true;
          }
        }).setPositiveButton(getString(R.string.create),

            new DialogInterface.OnClickListener()
        {
          public void onClick(
              DialogInterface dialog, int whichButton)
          {
            String name =
                userInputView.getText().toString();

            // Marked before the callback runs, so any pause the callback triggers sees the dialog
            // as already handled.
            isDismissed = true;

            callback.onCreateNewFolder(
                operationId,
                targetPath,
                name);
          }
        }).create();

    // Keeps the soft keyboard open as soon as the dialog shows, ready for typing the name.
    dialog.getWindow().setSoftInputMode(
        LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

    // Only the buttons or a back-press can close it, so each close goes through one of the
    // reporting paths.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);
    // The pause that follows must not report a cancel as well.
    isDismissed = true;

    // Without an operation id there is nothing to minimize, so no callback is sent.
    if (this.operationId != null)
    {
      this.callback.onMinimizeOperation(operationId);
    }
  }

  private String getDefaultInput(Bundle savedInstanceState)
  {
    String defaultInput = "";

    Bundle args = getArguments();

    // A saved bundle takes priority even if its text is empty; the "" start value is overwritten
    // on both branches.
    if (savedInstanceState != null)
    {
      defaultInput =
          savedInstanceState.getString(USER_INPUT);
    }
    else
    {
      defaultInput = args.getString(INITIAL_INPUT);
    }

    return defaultInput;
  }
}
