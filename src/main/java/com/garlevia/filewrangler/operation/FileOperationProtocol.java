/*
 * Holds the shared vocabulary of the file-operation messaging: conflict resolution codes, error
 * codes, operation kinds, message types and the Bundle keys that FileOperationMessage stores its
 * values under. FileOperationService.handleMessage dispatches on the MSG_ values carried in arg1,
 * and the operation codes travel in arg2.
 */
package com.garlevia.filewrangler.operation;

public interface FileOperationProtocol {
    
    /**
     * Resolution codes a client returns under RESOLUTION_DATA with MSG_OPERATION_RESOLVE. The
     * service hands them to the operation's resolveConflict.
     */
    static final int SKIP_RESOLUTION = 35;
    static final int MERGE_RESOLUTION = 33;
    static final int REPLACE_RESOLUTION = 32;
    static final int RENAME_RESOLUTION = 31;
    static final int TRY_AGAIN_RESOLUTION = 30;
    
    /**
     * Error codes stored under ERROR_DATA. Name conflicts pick the directory or file variant by
     * the kind of node involved.
     */
    static final int ERROR_FILE_NAME_CONFLICT = 42;
    static final int ERROR_DIRECTORY_NAME_CONFLICT = 41;
    static final int ERROR_UNSPECIFIED = 43;

    
    /**
     * Operation kinds. onStartMessageReceived builds exactly one operation class for each of these
     * codes and ignores any other value.
     */
    static final int COPY_OPERATION_CODE = 20;
    static final int MOVE_OPERATION_CODE = 21;
    static final int DELETE_OPERATION_CODE = 22;
    static final int RENAME_OPERATION_CODE = 23;
    static final int NEW_FOLDER_OPERATION_CODE = 24;
    static final int TAR_COMPRESS_OPERATION_CODE = 25;
    static final int ZIP_COMPRESS_OPERATION_CODE = 26;
    static final int EXTRACT_OPERATION_CODE = 27;
    
    /**
     * Bundle keys. The kilobyte keys map to the strings "currentProgress" and "maxProgress", so
     * always go through the constants.
     */
    static final String OPERATION_START_DATA = "operationStart";
    static final String PROCESSED_KILOBYTES_DATA = "currentProgress";
    static final String MAX_KILOBYTES_DATA = "maxProgress";
    static final String CURRENT_TRANSFER_SPEED_DATA = "currentTransferSpeed";
    static final String DESIRED_NAME_DATA = "desiredName";
    static final String FILE_PATHS_DATA = "filePaths";
    static final String TARGET_PATH_DATA = "targetPath";
    static final String SOURCE_PATH_DATA = "sourcePath";
    static final String DESTINATION_NODE_DATA = "destinationNode";
    static final String TARGET_NODE_DATA = "targetNode";
    static final String SOURCE_NODE_DATA = "sourceNode";
    static final String APPLY_TO_ALL_DATA = "applyToAll";
    static final String RESOLUTION_DATA = "resolution";
    static final String ERROR_DATA = "error";
    
    /**
     * Lifecycle messages from the activity. Started and finished are the two types onStoreMessage
     * acts on directly.
     */
    static final int MSG_ACTIVITY_FINISHED = 13;
    static final int MSG_ACTIVITY_DESTROYED = 12;
    static final int MSG_ACTIVITY_STARTED = 11; 

    /**
     * Types 0 to 3 report operation status and are forwarded to the client or shown as
     * notifications. The others are commands the service carries out.
     */
    static final int MSG_RESTORE_OPERATION = 14;
    static final int MSG_MINIMIZE_OPERATION = 5;
    static final int MSG_CANCEL_OPERATION = 6;
    static final int MSG_OPERATION_RESOLVE = 7;
    static final int MSG_START_OPERATION = 4;
    static final int MSG_OPERATION_PROGRESS_PREPARING = 3;
    static final int MSG_OPERATION_PROGRESS = 2;
    static final int MSG_OPERATION_ERROR = 1;
    static final int MSG_OPERATION_FINISHED = 0;

    
}
