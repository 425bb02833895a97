/*
 * Reports a failed step of a file operation on one node and offers Try again, Cancel and, for some
 * operations, Skip; it is also the base of NodeCollisionDialog. The FileOperationMessage travels
 * as a parcelable argument, is read once and cached by getFileOperationMessage, and onCreate
 * copies the id, operation code, nodes and desired name out of it. onCreateDialog builds the
 * message text from the operation code. Results go to the activity's FileOperationDialogListener:
 * onResolveCollision for Try again and Skip, onCancelOperation for Cancel, and onMinimizeOperation
 * on a back-press.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.operation.FileOperationMessage;
import com.garlevia.filewrangler.operation.FileOperationProtocol;
import com.garlevia.filewrangler.operation.ParcelableNodeData;

import roboguice.fragment.RoboDialogFragment;

public class NodeErrorDialog extends RoboDialogFragment implements FileOperationProtocol
{
  /**
   * The single argument key, shared with subclasses through createDialogArguments and
   * getFileOperationMessage.
   */
  private static final String MESSAGE = "fileOperationMessage";

  private FileOperationDialogListener callback;

  private ParcelableNodeData sourceNode;

  private ParcelableNodeData targetNode;

  private int operationType;

  private int operationId;

  private String desiredName;

  private FileOperationMessage message;

  public static class Builder
  {
    public static NodeErrorDialog newInstance(FileOperationMessage msg)
    {
      NodeErrorDialog dialog = new NodeErrorDialog();

      dialog.setArguments(createDialogArguments(msg));

      return dialog;
    }
  }

  /**
   * Protected and static so subclass builders store the message under the same key that
   * getFileOperationMessage reads.
   */
  protected static Bundle createDialogArguments(FileOperationMessage msg)
  {
    Bundle args = new Bundle();

    args.putParcelable(MESSAGE, msg);

    return args;
  }

  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    try
    {
      // Set here and read through getCallback, so it is null until the fragment is attached.
      this.callback = (FileOperationDialogListener) activity;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(activity.toString() +
          " must implement FileOperationDialogListener");
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    boolean isConfiguration = getActivity().isChangingConfigurations();

    // Leaving the screen for any reason other than a configuration change closes the dialog
    // without reporting.
    if (!isConfiguration)
    {
      dismiss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Subclasses that call super.onCreate get these fields filled from the same message.
    FileOperationMessage msg = getFileOperationMessage();

    this.operationId = msg.getOperationId();
    this.operationType = msg.getOperationCode();
    this.sourceNode = msg.getSourceNodeData();
    this.targetNode = msg.getTargetNodeData();
    this.desiredName = msg.getDesiredName();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    android.app.AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())

    .setIcon(R.drawable.fw_collision)
    .setTitle(getErrorTitle())
    .setMessage(getErrorMessage())
    .setPositiveButton(R.string.tryagain, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // Try again reports TRY_AGAIN_RESOLUTION with the source only, no destination and
        // apply-to-all false.
        getCallback().onResolveCollision(
            operationId, TRY_AGAIN_RESOLUTION, sourceNode, null, false);
      }
    })
    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        getCallback().onCancelOperation(operationId);
      }
    });

    // Skip is offered only for copy, move and delete, as shouldShowSkip decides.
    if (shouldShowSkip())
    {
      builder.setNeutralButton(R.string.skip, new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          // Skip reports SKIP_RESOLUTION, the code the collision dialog's skip panel also uses.
          getCallback().onResolveCollision(
              operationId, SKIP_RESOLUTION, sourceNode, null, false);
        }
      });
    }

    Dialog dialog = builder.create();

    // Only a button or a back-press can close it, so each close goes through a reporting path.
    dialog.setCanceledOnTouchOutside(false);

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);

    // A back-press minimizes the operation rather than cancelling it.
    callback.onMinimizeOperation(operationId);
  }

  private String getErrorTitle()
  {
    return getString(R.string.unknown_error_dialog_title);
  }

  private String getErrorMessage()
  {
    String message = null;

    // Copy and move pick a folder or file text by source kind; for example, a failed copy of a
    // folder uses the copy-folder text with the source name and target path. Delete uses only the
    // source name, rename the source name and desired name, new folder only the desired name, and
    // compress and extract only the target path.
    switch (operationType)
    {
      case COPY_OPERATION_CODE:
        message =
        sourceNode.isDirectory() ?
            getString(
            R.string.unknown_error_copy_folder_dialog_message,
            sourceNode.getNodeName(), targetNode.getNodePath()) :
              getString(
                  R.string.unknown_error_copy_file_dialog_message,
                  sourceNode.getNodeName(), targetNode.getNodePath());
      break;
      case MOVE_OPERATION_CODE:
        message =
        sourceNode.isDirectory() ?
            getString(
            R.string.unknown_error_move_folder_dialog_message,
            sourceNode.getNodeName(), targetNode.getNodePath()) :
              getString(
                  R.string.unknown_error_move_file_dialog_message,
                  sourceNode.getNodeName(), targetNode.getNodePath());
      break;
      case DELETE_OPERATION_CODE:
        message =
        getString(
            R.string.unknown_error_delete_dialog_message,
            sourceNode.getNodeName());
      break;
      case RENAME_OPERATION_CODE:
        message =
        getString(
            R.string.unknown_error_rename_dialog_message,
            sourceNode.getNodeName(), desiredName);
      break;
      case NEW_FOLDER_OPERATION_CODE:
        message =
        getString(
            R.string.unknown_error_create_folder_dialog_message, desiredName);
      break;
      case TAR_COMPRESS_OPERATION_CODE:
      case ZIP_COMPRESS_OPERATION_CODE:
      {
        message =
        getString(R.string.unknown_error_compressing, targetNode.getNodePath());
      }
      break;
      case EXTRACT_OPERATION_CODE:
      {
        message =
        getString(R.string.unknown_error_extracting, targetNode.getNodePath());
      }
      break;

      default:
        // Operation codes with no case get this fixed English text instead of a string resource.
        message = "An unexpected error occured";
      break;
    }

    return message;
  }

  private boolean shouldShowSkip()
  {
    return operationType == COPY_OPERATION_CODE ||
        operationType == MOVE_OPERATION_CODE ||
        operationType == DELETE_OPERATION_CODE;
  }

  protected FileOperationMessage getFileOperationMessage()
  {
    // The parcel is read on the first call only; later calls return the cached message.
    if (this.message == null)
    {
      this.message =
          (FileOperationMessage) getArguments().getParcelable(MESSAGE);
    }

    return this.message;
  }

  protected FileOperationDialogListener getCallback()
  {
    return this.callback;
  }
}
