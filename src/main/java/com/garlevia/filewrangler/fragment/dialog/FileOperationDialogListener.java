/*
 * Callbacks that the file operation dialogs expect from their hosting activity, which each dialog
 * casts in onAttach. The compress dialog calls the zip or tar.gz start method with the typed name.
 * The progress dialog sends its operation id to onCancelOperation from Cancel, and to
 * onMinimizeOperation from Minimize or when the dialog is cancelled.
 */
package com.garlevia.filewrangler.fragment.dialog;

import com.garlevia.filewrangler.operation.ParcelableNodeData;

import java.util.ArrayList;

public interface FileOperationDialogListener {
    public void onStartCopyOperation(ArrayList<String> sourceUris, String targetUri, int resolutionMode);
    public void onStartMoveOperation(ArrayList<String> sourceUris, String targetUri, int resolutionMode);
    public void startZipCompressOperation(ArrayList<String> sourceUris, String targetUri, String archiveName);
    public void startTarGzCompressOperation(ArrayList<String> sourceUris, String targetUri, String archiveName);
    public void startExtract(String archiveUri);

    public void onCreateNewFolder(Integer creatingFolderId, String folderName, String parentUri);
    public void onCancelNewFolder(Integer creatingFolderId);
    public void onRenameNode(Integer adapterPosition, String oldName, String newName);
    public void onCancelRename(Integer adapterPosition);

    public void onResolveCollision(int operationId, int collisionResolution, ParcelableNodeData source, ParcelableNodeData target, boolean applyToAll);

    public void onCancelOperation(int operationId);
    public void onMinimizeOperation(int operationId);
}
