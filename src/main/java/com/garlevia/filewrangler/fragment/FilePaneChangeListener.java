/*
 * Callbacks through which a file pane reports to its host: navigation, dragging, focus and
 * selection changes, and file operations tagged with the id of the pane that started them. It also
 * carries requests for delete confirmation, renaming, folder creation, clipboard additions and
 * quick-draw items.
 */
package com.garlevia.filewrangler.fragment;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.model.FileModel;

import java.util.List;

public interface FilePaneChangeListener
{
	public void startFileOperation(List<File> files, File dest, int initiatorId);
	public void onDragStarted(File file);
	public void onDragStopped();
	public void onPanelRequestFocus(FilePaneFragment panel);
	public void onNavigation(File file, int initiatorId);
	public void openFile(File file, boolean openInNewTab);
	public void onHasSelection(FilePaneFragment panel);
	public void showDeleteConfirmation(List<File> files);
	public void onBeforePaneNavigation(FilePaneFragment filePaneFragment);
	public void registerFilePane(FilePaneFragment filePane);
	public void onQuickDrawItemsAdded(List<FileModel> nodes);
	public void onQuickDrawItemsFailed();
	public void rename(File file);
	public void createFolder(File parent);
	public void onAddClipboardRequest(List<File> selectedNodes);
}
