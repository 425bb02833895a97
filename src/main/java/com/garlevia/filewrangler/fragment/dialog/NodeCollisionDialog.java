/*
 * Asks how to settle a name clash between a source node and an existing destination node, reusing
 * NodeErrorDialog's message argument, listener and resolution codes. The Builder takes the
 * instance from the Guice injector so that iconUtility is injected, then stores the
 * FileOperationMessage as arguments. onCreate pulls the operation id and both nodes from that
 * message, and onCreateDialog picks a layout from whether each node is a folder. Tapping a node
 * panel or Rename dismisses the dialog and calls onResolveCollision with the chosen code, both
 * nodes and the apply-to-all state. Cancel calls onCancelOperation, and a back-press goes through
 * onCancel.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.icons.IconUtility;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.operation.FileOperationMessage;
import com.garlevia.filewrangler.operation.ParcelableNodeData;
import com.google.inject.Inject;
import com.google.inject.Injector;

public class NodeCollisionDialog extends NodeErrorDialog
{
  private ParcelableNodeData sourceNode;

  private ParcelableNodeData destinationNode;

  private int operationId;

  /**
   * Filled only when the instance comes from the injector, as Builder.newInstance does.
   */
  @Inject IconUtility iconUtility;

  private CheckBox applyAllCheckBox;

  /**
   * Passed to every icon request in populateNodeInfoView.
   */
  private final Handler handler = new Handler();

  /**
   * Replace is file over file, Merge is folder over folder, and Mismatch is any file and folder
   * pair.
   */
  private enum CollisionType
  {
    Replace,
    Merge,
    Mismatch
  };

  public static class Builder
  {
    public static NodeCollisionDialog newInstance(
        FileOperationMessage msg,
        Injector injector)
    {
      // Going through the injector rather than a constructor is what fills the @Inject field.
      NodeCollisionDialog dialog =
          injector.getInstance(NodeCollisionDialog.class);

      dialog.setArguments(createDialogArguments(msg));

      return dialog;
    }
  }

  @Override
  public void onPause()
  {
    super.onPause();

    boolean isConfiguration =
        getActivity().isChangingConfigurations();

    // Outside a configuration change, leaving the screen closes the dialog without reporting a
    // resolution.
    if (!isConfiguration)
    {
      dismiss();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    FileOperationMessage msg = getFileOperationMessage();

    this.operationId = msg.getOperationId();
    this.destinationNode = msg.getDestinationData();
    this.sourceNode = msg.getSourceNodeData();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    View contentView =
        getCollisionView(getActivity().getLayoutInflater());

    // The listener below is attached only when the layout contains this box.
    applyAllCheckBox =
        (CheckBox) contentView.findViewById(R.id.apply_to_all);

    final AlertDialog dialog =

        new AlertDialog.Builder(getActivity())

        .setIcon(R.drawable.fw_collision)
        .setView(contentView)
        .setTitle(R.string.collision_dialog_title)
        .setNegativeButton(getString(R.string.cancel),

            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(
              DialogInterface dialog, int whichButton)
          {
            getCallback().onCancelOperation(operationId);
          }
        })
        .setPositiveButton(getString(R.string.rename),

            new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(
              DialogInterface dialog, int whichButton)
          {
            // The Rename button reports RENAME_RESOLUTION through the same path as a tapped node
            // panel.
            dismiss(RENAME_RESOLUTION);
          }
        })
        .create();

    if (applyAllCheckBox != null)
    {
      // Switching the positive label between Rename and Rename all shows whether the apply-to-all
      // box is ticked.
      applyAllCheckBox.setOnCheckedChangeListener(

          new CompoundButton.OnCheckedChangeListener()
      {
        @Override
        public void onCheckedChanged(
            CompoundButton buttonView, boolean isChecked)
        {
          if (isChecked)
          {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setText(getString(R.string.rename_all));
          }
          else
          {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setText(getString(R.string.rename));
          }
        }
      });
    }

    dialog.setCanceledOnTouchOutside(false);

    // On screens shorter than 470 dp the dialog is widened once shown.
    int minDialogHeight = 470;

    if (getResources().getConfiguration().screenHeightDp <
        minDialogHeight)
    {
      dialog.setOnShowListener(
          new DialogInterface.OnShowListener()
          {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
              WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

              // Copying the current attributes first keeps every other window setting and changes
              // only the width and height.
              lp.copyFrom(
                  dialog.getWindow().getAttributes());

              lp.width = WindowManager.LayoutParams.MATCH_PARENT;
              lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

              dialog.getWindow().setAttributes(lp);
            }
          });
    }

    return dialog;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    super.onCancel(dialog);

    getCallback().onMinimizeOperation(operationId);
  }

  private CollisionType getCollisionType()
  {
    // The start value is always replaced below. For example, source folder with destination folder
    // gives Merge, file with file gives Replace, and folder with file gives Mismatch.
    CollisionType type = CollisionType.Mismatch;

    if (this.sourceNode.isDirectory())
    {
      type = this.destinationNode.isDirectory() ?
          CollisionType.Merge : CollisionType.Mismatch;
    }
    else
    {
      type = !this.destinationNode.isDirectory() ?
          CollisionType.Replace : CollisionType.Mismatch;
    }

    return type;
  }

  /**
   * Replace and Merge share a layout: the destination goes in the skip panel with SKIP_RESOLUTION,
   * the source in the replace panel with REPLACE_RESOLUTION or MERGE_RESOLUTION.
   * Mismatch shows only the source, not clickable, leaving Rename and Cancel.
   */
  private View getCollisionView(LayoutInflater layoutInflater)
  {
    View view = null;

    switch (getCollisionType())
    {
      case Replace:
      {
        view =
            layoutInflater.inflate(
                R.layout.name_collision_dialog, null);

        populateNodeInfoView(
            this.destinationNode,
            view.findViewById(R.id.skip),
            getString(R.string.skip_collision_title),
            SKIP_RESOLUTION);

        populateNodeInfoView(
            this.sourceNode,
            view.findViewById(R.id.replace),
            getString(R.string.replace_collision_title),
            REPLACE_RESOLUTION);
      }
      break;
      case Merge:
      {
        view =
            layoutInflater.inflate(
                R.layout.name_collision_dialog, null);

        populateNodeInfoView(
            this.destinationNode,
            view.findViewById(R.id.skip),
            getString(R.string.skip_collision_title),
            SKIP_RESOLUTION);

        populateNodeInfoView(
            this.sourceNode,
            view.findViewById(R.id.replace),
            getString(R.string.merge_collision_title),
            MERGE_RESOLUTION);
      }
      break;
      case Mismatch:
      {
        view =
            layoutInflater.inflate(
                R.layout.name_type_mismatch_collision_dialog, null);

        // A folder destination picks folder_file_mismatch and a file destination picks
        // file_folder_mismatch; either one is formatted with the destination path.
        int formatId = this.destinationNode.isDirectory() ?
            R.string.folder_file_mismatch :
              R.string.file_folder_mismatch;

            TextView textView =
                (TextView) view.findViewById(R.id.mismatch_info);

            textView.setText(getString(formatId, this.destinationNode.getNodePath()));

            // The source is shown in the skip panel of the mismatch layout.
            populateNodeInfoView(
                this.sourceNode,
                view.findViewById(R.id.skip),
                getString(R.string.mismatch_title),
                null);
      }
      break;
      default:
      break;
    }

    return view;
  }

  private void populateNodeInfoView(
      ParcelableNodeData node,
      View view,
      String actionText,
      final Integer actionType)
  {
    // The icon is built from a fresh File node created from the node's URI, rather than from the
    // parcelled data.
    iconUtility.setImageViewNodeIcon(
        getActivity(),
        handler,
        new FileModel(File.createNodeFromUri(node.getNodeURI())),
        (ImageView) view.findViewById(R.id.node_icon),
        IconUtility.IconType.Details);

    ((TextView) view.findViewById(R.id.action_text)).setText(actionText);

    ((TextView) view.findViewById(R.id.node_path))
    .setText(getFormattedString(
        R.string.node_path_info_title, node.getNodePath()));

    ((TextView) view.findViewById(R.id.node_lastmodified))
    .setText(getFormattedString(
        R.string.node_modified_info_title,
        node.getLastModifiedString()));

    ((TextView) view.findViewById(R.id.node_name))
    .setText(node.getNodeName());

    // Folders have no size line; for files the size string from the parcel is shown.
    if (node.isDirectory())
    {
      view.findViewById(R.id.node_size).setVisibility(View.GONE);
    }
    else
    {
      ((TextView) view.findViewById(R.id.node_size))
      .setText(getFormattedString(
          R.string.node_size_info_title,
          node.getNodeSizeString()));
    }

    if (actionType != null)
    {
      // actionType is captured as final and unboxed only when the panel is tapped.
      view.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          dismiss(actionType.intValue());
        }
      });
    }
    else
    {
      view.setClickable(false);
    }
  }

  /**
   * Overloads DialogFragment.dismiss(); it closes the dialog first and then reports, reading the
   * apply-to-all box at the moment of the tap.
   */
  private void dismiss(int actionType)
  {
    dismiss();

    getCallback().onResolveCollision(
        operationId,
        actionType,
        sourceNode,
        destinationNode,
        applyAllCheckBox.isChecked());
  }

  /**
   * Html.fromHtml renders markup from the title format; the value follows after a space, escaped so
   * that it shows as written, e.g. a "Path:" title and "/sdcard/a" give "Path: /sdcard/a".
   */
  private Spanned getFormattedString(int titleResource, String value)
  {
    String titleString = getString(titleResource);

    return Html.fromHtml(
        getString(R.string.node_info_title_format, titleString) + " " + TextUtils.htmlEncode(value));
  }
}
