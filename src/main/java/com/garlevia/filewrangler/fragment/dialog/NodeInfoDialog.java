/*
 * Shows details for one file or folder given as a path or URI string: icon, name, permissions,
 * modified time and path. Files also show size and MIME type, while folders show an item count and
 * a size computed in the background. newInstance takes the instance from the injector so that
 * iconUtility is injected, and it stores the path. onCreate turns the path into a File node, and
 * onCreateView fills the fragment's default dialog rather than building one in onCreateDialog.
 * When no node can be created, onCreate and onCreateView both dismiss, and an empty View is
 * returned.
 */
package com.garlevia.filewrangler.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.icons.IconUtility;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.util.AsyncDirecorySizeCalculator;
import com.google.inject.Inject;
import com.google.inject.Injector;

import roboguice.fragment.RoboDialogFragment;

public class NodeInfoDialog extends RoboDialogFragment
{
  private static final String FILE_PATH_KEY = "file_path";

  private File node;

  private View contentView;

  private final Handler handler = new Handler();

  @Inject IconUtility iconUtility;

  public static NodeInfoDialog newInstance(String nodePath, Injector injector)
  {
    NodeInfoDialog dialog =
        injector.getInstance(NodeInfoDialog.class);

    Bundle args = new Bundle();

    args.putString(FILE_PATH_KEY, nodePath);

    dialog.setArguments(args);

    return dialog;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    String filePath = getArguments().getString(FILE_PATH_KEY);

    // The null check that follows guards the case where no node can be created from the string.
    this.node = File.createNodeFromUri(filePath);

    if (this.node == null)
    {
      dismiss();
    }

    setCancelable(true);
  }

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState)
  {
    View v = null;

    if (this.node == null)
    {
      dismiss();

      // An empty View is still returned so onCreateView has a view to hand back while the dismiss
      // takes effect.
      v = new View(getActivity());
    }
    else
    {
      final Dialog dialog = getDialog();

      // The window feature is requested before any content is set; the icon drawable for it is
      // applied only once the dialog shows.
      dialog.requestWindowFeature(Window.FEATURE_LEFT_ICON);

      if (this.node.isDirectory())
      {
        dialog.setTitle(R.string.folder_info_dialog_title);
      }
      else
      {
        dialog.setTitle(R.string.file_info_dialog_title);
      }

      dialog.setCanceledOnTouchOutside(false);

      dialog.setOnShowListener(

          new DialogInterface.OnShowListener()
      {
        @Override
        public void onShow(DialogInterface dialogInterface)
        {
          dialog.setFeatureDrawableResource(
              Window.FEATURE_LEFT_ICON, R.drawable.fw_info);
        }
      });

      // populateContentView reads this field, so it must be inflated first.
      contentView = inflater.inflate(R.layout.file_info, null);

      View button =
          contentView.findViewById(R.id.done);

      button.setOnClickListener(

          new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          dismiss();
        }
      });

      populateContentView();

      v = this.contentView;
    }

    return v;
  }

  private void populateContentView()
  {
    // Rows missing from the layout are skipped, here and in addNodeInfo and hideView.
    ImageView imageView = (ImageView) this.contentView.findViewById(R.id.icon);

    if (imageView != null)
    {
      iconUtility.setImageViewNodeIcon(
          getActivity(), handler, new FileModel(node), imageView, IconUtility.IconType.Details);
    }

    addNodeInfo(R.id.name, this.node.getName());

    addNodeInfo(R.id.node_permissions,
        getFormattedString(
            R.string.node_permissions_info_title, this.node.getPermissionsString()));

    addNodeInfo(R.id.node_modified,
        getFormattedString(
            R.string.node_modified_info_title, this.node.getLastModifiedString()));

    addNodeInfo(R.id.node_path,
        getFormattedString(
            R.string.node_path_info_title, this.node.getPath()));

    if (node.isDirectory())
    {
      addNodeInfo(R.id.node_items,
          getFormattedString(
              R.string.node_items_info_title,
              String.valueOf(this.node.getFileCount())));

      TextView sizeTextView = (TextView) this.contentView.findViewById(R.id.node_size);

      String directoryTitle =
          getString(
              R.string.node_info_title_format,
              getString(R.string.node_size_info_title));

      String calculatingFormat =
          getString(R.string.node_size_info_calculating);

      // The size text view starts with the calculating text and is filled in by the background
      // task, so the dialog opens without waiting for the folder to be walked.
      AsyncDirecorySizeCalculator directorySize =
          new AsyncDirecorySizeCalculator(
              sizeTextView, directoryTitle, calculatingFormat);

      directorySize.execute(new File[] { node });

      // Folders hide the type row and files hide the items row, so each kind shows only its own
      // fields.
      hideView(R.id.node_type);
    }
    else
    {
      addNodeInfo(R.id.node_size,
          getFormattedString(R.string.node_size_info_title, this.node.getSizeString()));

      String type = node.getMimeType();

      if (type == null)
      {
        // Files whose MIME type is unknown show the unkown_mimetype string instead of an empty
        // value.
        type = getString(R.string.unkown_mimetype);
      }

      addNodeInfo(R.id.node_type,
          getFormattedString(R.string.node_type_info_title, type));

      hideView(R.id.node_items);
    }
  }

  private void hideView(int id)
  {
    View view = contentView.findViewById(id);

    if (view != null)
    {
      view.setVisibility(View.GONE);
    }
  }

  private void addNodeInfo(int id, CharSequence text)
  {
    TextView textView =
        (TextView) this.contentView.findViewById(id);

    if (textView != null)
    {
      textView.setText(text);
    }
  }

  private Spanned getFormattedString(int titleResource, String value)
  {
    String titleString = getString(titleResource);

    // The value is HTML-escaped so that characters such as "<" in a path show as written rather
    // than as markup.
    return Html.fromHtml(
        getString(R.string.node_info_title_format, titleString) + " " + TextUtils.htmlEncode(value));
  }
}
