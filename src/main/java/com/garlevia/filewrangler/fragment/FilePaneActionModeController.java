/*
 * Runs the contextual action bar for a file pane's selection. startActionMode binds the controller
 * to one FilePaneFragment and its FileBrowserActivity. The callback builds the menu and a header
 * that shows the selection count and opens a popup for select-all and deselect-all. Each prepare
 * pass shows info and rename only for a single selection and offers sharing only when no folder is
 * selected. Menu clicks go to activity actions. activity, filePane and actionMode are set on start
 * and cleared together when the mode is destroyed, which is why the handlers check for null.
 * Subclasses can change the menu resource, preparation and click handling.
 */
package com.garlevia.filewrangler.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import com.garlevia.filewrangler.FileBrowserActivity;
import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.util.MimeTypeUtils;

import java.util.ArrayList;
import java.util.List;

public class FilePaneActionModeController
{

	protected FileBrowserActivity activity;
	protected FilePaneFragment filePane;
	/**
	 * True means that dismissing the mode clears the selection. stopActionMode sets it to false so
	 * that a stop from code keeps the selection, and onDestroyActionMode resets it to true.
	 */
	private boolean shouldDeselectOnExit = true;
	protected ActionMode actionMode;

	public void startActionMode(FilePaneFragment filePane)
	{
		// Any current mode is finished first without clearing its selection, then the controller
		// binds to the new pane.
		if (FilePaneActionModeController.this.isStarted())
		{
			stopActionMode();
		}

		activity = (FileBrowserActivity)filePane.getActivity();

		this.filePane = filePane;

		// Activity.startActionMode can return null, in which case isStarted stays false.
		actionMode = activity.startActionMode(actionModeCallBack);
	}

	public void stopActionMode()
	{
		if(actionMode != null)
		{
			shouldDeselectOnExit = false;
			actionMode.finish();
		}
	}

	public void invalidate()
	{
		if(FilePaneActionModeController.this.actionMode != null)
		{
			FilePaneActionModeController.this.actionMode.invalidate();
		}
	}

	public boolean isStarted()
	{
		return actionMode != null;
	}

	private final ActionMode.Callback actionModeCallBack = new ActionMode.Callback()
	{
		// Created in onCreateActionMode and refreshed on every prepare pass with the selection
		// count.
		private TextView actionText;
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu)
		{
			MenuInflater menuInflater = mode.getMenuInflater();
			menuInflater.inflate(getActionMenuResource(), menu);

			LayoutInflater inflator = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View customView = inflator.inflate(R.layout.action_selection, null);
			View actionSelectionArea = customView.findViewById(R.id.action_selection_area);
			actionText = (TextView)customView.findViewById(R.id.action_selection_text);
			final PopupMenu popupMenu = new PopupMenu(activity, actionSelectionArea);
			popupMenu.getMenuInflater().inflate(R.menu.selection, popupMenu.getMenu());
			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
			{
				@Override
				public boolean onMenuItemClick(MenuItem item)
				{
					// filePane is null after the mode has been destroyed, so a late popup click
					// does nothing.
					if(filePane == null)
						return false;
					if(item.getItemId() == R.id.menu_deselect_all)
					{
						filePane.clearSelection();
					}
					else
					{
						filePane.selectAll();
					}

					return true;
				}
			});
			actionSelectionArea.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					// Visibility is worked out each time the popup opens. With 5 of 5 selectable
					// files selected, Select all is hidden; with 3 of 5 it is shown.
					if(event.getAction() == MotionEvent.ACTION_DOWN)
					{
						boolean showSelectAll = filePane.getSelectedNodes().size() != filePane.getModel().getSelectableFileCount();
						Menu menu = popupMenu.getMenu();
						menu.findItem(R.id.menu_deselect_all).setVisible(true);
						menu.findItem(R.id.menu_select_all).setVisible(showSelectAll);
						popupMenu.show();
						return true;
					}
					return false;
				}});

			mode.setCustomView(customView);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu)
		{
			// Each invalidate() leads here, so the count and the menu are rebuilt from the current
			// selection.
			actionText.setText(filePane.getSelectedNodes().size() + " selected");
			prepareActionMenu(menu);
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item)
		{
			return handleActionMenuClick(item);
		}

		@Override
		public void onDestroyActionMode(ActionMode mode)
		{
			if(shouldDeselectOnExit && filePane != null)
			{
				filePane.clearSelection();
			}
			FilePaneActionModeController.this.actionMode = null;
			FilePaneActionModeController.this.activity = null;
			FilePaneActionModeController.this.filePane = null;
			FilePaneActionModeController.this.shouldDeselectOnExit = true;
		}
	};

	protected void prepareActionMenu(Menu menu)
	{
		// Single view is offered while in split view and split view while in single view; neither
		// is offered when the activity says the split action should not show.
		boolean showSplitView = activity.shouldShowSplitViewAction();
		boolean isSplitView   = activity.isSplitView();
		menu.findItem(R.id.menu_single_view)				.setVisible(isSplitView && showSplitView);
		menu.findItem(R.id.menu_split_view)					.setVisible(!isSplitView && showSplitView);

		// These items are hidden first because a menu keeps its visibility across invalidations;
		// they are shown again only when exactly one file is selected.
		menu.findItem(R.id.menu_folder_info)				.setVisible(false);
		menu.findItem(R.id.menu_file_info)					.setVisible(false);
		menu.findItem(R.id.menu_rename)						.setVisible(false);

		List<FileModel> files = filePane.getSelectedFiles();

		if (files.size() == 1)
		{
			if (files.get(0).isDirectory())
				menu.findItem(R.id.menu_folder_info)		.setVisible(true);
			else
				menu.findItem(R.id.menu_file_info)			.setVisible(true);
			menu.findItem(R.id.menu_rename)					.setVisible(true);
		}

		final MenuItem shareItem = menu.findItem(R.id.menu_item_share);

		ShareActionProvider actionProvider = (ShareActionProvider) shareItem.getActionProvider();

		Intent shareIntent = getShareIntent(files);

		// Sharing needs both an intent and a ShareActionProvider on the item.
		if(shareIntent != null && actionProvider != null)
		{
			actionProvider.setShareIntent(shareIntent);
			shareItem.setVisible(true);
		}
		else
		{
			//disable the share option for folders.
			shareItem.setVisible(false);
		}
	}

	/**
	 * Returns null as soon as a folder is found. Otherwise two files give ACTION_SEND_MULTIPLE
	 * with a list of streams, and one file gives ACTION_SEND with a single stream; in both cases
	 * the type comes from getCommonMimeType over every file's MIME type.
	 */
	private Intent getShareIntent(List<FileModel> files)
	{
		List<String> mimeTypes = new ArrayList<String>();

		ArrayList<Uri> uris = new ArrayList<Uri>();

		Intent shareIntent = null;
		for (FileModel file : files)
		{
			if(file.isDirectory())
			{
				shareIntent = null;
				return shareIntent;
			}
			mimeTypes.add(file.getNode().getMimeType());
			uris.add(file.getNode().getUri());
		}

		if(uris.size() > 1)
		{
			shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}
		else
		{
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
		}
		shareIntent.setType(MimeTypeUtils.getCommonMimeType(mimeTypes));

		return shareIntent;
	}

	/**
	 * retVal stays false for every explicit case below; it becomes true only when the activity
	 * handles an item from the default branch.
	 */
	protected boolean handleActionMenuClick(MenuItem item)
	{
		if(activity == null || filePane == null)
			return false;
		boolean retVal = false;
		switch (item.getItemId())
		{
			case R.id.menu_delete:
				activity.showDeleteConfirmation(filePane.getSelectedNodes());
				break;

			case R.id.menu_compress:
				activity.showCompressOperation(filePane.getSelectedNodes(), filePane.getModel().getDirectory().getNode());
				break;

			case R.id.menu_file_info:
			case R.id.menu_folder_info:
				// The info and rename items are visible only for exactly one selection, so index 0
				// is that file.
				FileModel fileToShow = filePane.getSelectedFiles().get(0);
				activity.showNodeInfo(fileToShow.getNode());
				break;
			case R.id.menu_rename:
				FileModel fileToRename = filePane.getSelectedFiles().get(0);
				activity.rename(fileToRename.getNode());
				// Rename and copy clear the selection afterwards; delete, compress and favorites
				// leave it in place.
				filePane.clearSelection();
				break;

			case R.id.menu_copy:
				activity.onAddClipboardRequest(filePane.getSelectedNodes());
				filePane.clearSelection();
				break;

			case R.id.menu_add_quickdraw:
				activity.addToFavorites(filePane.getSelectedNodes());
				break;

			default:
				// Other items go to the activity's options handler, and the mode is invalidated so
				// that its menu reflects any state the handler changed, such as the split view
				// toggle.
				if (activity.onOptionsItemSelected(item))
				{
					if (actionMode != null)
					{
						actionMode.invalidate();
					}
					retVal = true;
				}
				break;
		}
		return retVal;
	}

	/**
	 * Subclasses override this to inflate a different menu; the callback uses it in
	 * onCreateActionMode.
	 */
	protected int getActionMenuResource()
	{
		return R.menu.context;
	}

}
