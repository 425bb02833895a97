package com.garlevia.filewrangler.operation;

import android.os.Messenger;

import com.garlevia.filewrangler.file.File;

import java.util.ArrayList;
import java.util.List;

/**
 * Moves each node directly where possible. Otherwise it copies the node and deletes the sources
 * once the whole queue is done.
 */
public class MoveOperation extends WorkQueueFileOperation {

    private final List<NodeOperationData> nodesToRemove = new ArrayList<NodeOperationData>();

    public MoveOperation(int operationId, Messenger messenger,
            List<String> fileUrls, String targetUrl) throws Exception {
        super(operationId, messenger, MOVE_OPERATION_CODE, fileUrls, targetUrl);
        if(!isValidMove(fileUrls, targetUrl)){
            throw new Exception("Illegal move operation");
        }
    }

    @Override
    protected void onFinish() {
        // when finished moving files around, delete all source nodes, last queued first, so a
        // folder's subfolders are gone before the folder is checked for files
        for (int i = nodesToRemove.size() - 1; i >= 0; i--) {
            NodeOperationData processedNode = nodesToRemove.get(i);
            if (processedNode.getSourceNode().exists()
                    && processedNode.shouldDelete()) {
                processedNode.getSourceNode().delete();
            }
        }
        notifyFinished();
    }

    @Override
    protected Integer doWork(NodeOperationData nodeData) {
        Integer errorCode = null;
        File targetNode = nodeData.getTargetNode();
        File node = nodeData.getSourceNode();
        try {
            // A null result means a direct move was not possible, so the copy fallback is used.
            // For a successful direct move, the node's full size counts as progress.
            File newNode = node.moveTo(targetNode, nodeData.getDesiredName());
            if (newNode != null) {
                getProgressMonitor().bytesCopied(node.getSizeInBytes());
            } else {
                newNode = node.copyTo(targetNode, nodeData.getDesiredName(),
                        getProgressMonitor());
                if (newNode == null) {
                    errorCode = ERROR_UNSPECIFIED;
                } else {
                    // A copied directory's children are queued so each one is moved or copied in
                    // turn.
                    addSubNodesToWorkQueue(node, newNode);
                }
            }
        } catch (NameCollisionException e) {
            // The conflict code depends on whether the source is a directory or a file.
            errorCode = node.isDirectory() ? ERROR_DIRECTORY_NAME_CONFLICT : ERROR_FILE_NAME_CONFLICT;
        } catch (Exception e) {
              errorCode = ERROR_UNSPECIFIED;
        }
        return errorCode;
    }
    
    @Override
    public void onNodeRemoved(NodeOperationData nodeData, boolean isSkipped){
        // Skipped nodes are never deleted. Directly moved nodes no longer exist at the source, so
        // only copied ones are queued.
        if(!isSkipped && nodeData.getSourceNode().exists()){
            nodeData.setMoved(true);
            nodesToRemove.add(nodeData);
        }
    }

    /**
     * move is illegal when:
     * 
     * 1. one of the nodes is identical to the target. 
     * 2. one of the nodes is a parent of the target.
     * 3. the target is the parent of one of the nodes.
     */
    public static boolean isValidMove(List<String> fileUris, String targetUri) {
        // The checks are plain string comparisons. A target inside a source, the source with its
        // separator, is rejected: "/a/b" blocks "/a/b/c/" but not its sibling "/a/bc/". The parent
        // keeps its trailing separator: moving "/a/b/" into "/a/" is rejected, but a target of
        // "/a" is not matched. An empty list is valid.
        boolean valid = false;
        for (String fileUri : fileUris) {
            String insideSource = fileUri.endsWith(java.io.File.separator) ? fileUri : fileUri + java.io.File.separator;
            if (fileUri.equals(targetUri) || (targetUri.startsWith(insideSource))) {
                return valid;
            }
            if(fileUri.endsWith(java.io.File.separator)){
                fileUri = fileUri.substring(0, fileUri.length() - 1);
            }
            String parentUri = fileUri.substring(0, fileUri.lastIndexOf(java.io.File.separator) + 1);
            if (targetUri.equals(parentUri)) {
                return valid;
            }
        }
        return true;
    }

}
