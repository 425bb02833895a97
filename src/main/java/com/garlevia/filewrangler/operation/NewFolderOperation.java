/*
 * Creates one folder, named by the desired name, inside the folder at targetUri, and reports
 * through the notify methods it inherits. onPrepare turns the parent uri into a node and wraps it
 * as the target of a NodeOperationData with no source. onStart then creates the folder and reports
 * finished, or an error code. A rename resolution replaces the desired name through onContinue.
 */
package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.file.File;

public class NewFolderOperation extends FileOperation {

    private final String targetUri;
    private final String desiredName;
    private NodeOperationData nodeData;

    public NewFolderOperation(int operationId, Messenger messenger, String targetUri, String desiredName) {
        super(operationId, messenger, NEW_FOLDER_OPERATION_CODE);
        this.targetUri = targetUri;
        this.desiredName = desiredName;
    }

    @Override
    public void onPrepare() {
        // If the uri gives no node, nodeData stays null, and onStart then sends no progress,
        // finish or error.
        notifyPreparing();
        File node = File.createNodeFromUri(targetUri);
        if (node != null) {
            nodeData = new NodeOperationData(null, node);
            nodeData.setDesiredName(desiredName);
        }
    }

    @Override
    protected void onStart() {
        // A canceled operation reports finished without creating anything, so the service removes
        // it.
        if (isCanceled()) {
            notifyFinished();
            return;
        }
        if (nodeData != null) {
            notifyProgress(nodeData);
            try {
                File node = nodeData.getTargetNode().createFolder(
                        nodeData.getDesiredName());
                if (node == null) {
                    notifyError(nodeData, ERROR_UNSPECIFIED);
                } else {
                    notifyFinished(node);
                }
            } catch (NameCollisionException e) {
                notifyError(nodeData, ERROR_DIRECTORY_NAME_CONFLICT);
            } catch (Exception e) {
                notifyError(nodeData, ERROR_UNSPECIFIED);
            }
        }

    }

    @Override
    protected void onContinue(int code, String desiredName, boolean applyToAll) {
        // Only a rename acts here, and a null name keeps the previous one. Any other code leaves
        // the desired name unchanged.
        switch (code) {
            case RENAME_RESOLUTION:
                if (desiredName != null) {
                    nodeData.setDesiredName(desiredName);
                }
                break;
        }
    }

}
