/*
 * Runs file operations inside a sticky, bound Android service and routes their status either to
 * the attached activity or to notifications. Everything arrives as messages on one
 * PausableHandler: the activity sends lifecycle and command messages, and each operation runs on
 * its own thread and posts its status back through the same Messenger, so handleMessage keeps all
 * bookkeeping on the handler's thread. Running operations are kept in fileOperations by id, and
 * ids in minimizedOperations get notifications instead of client messages. The service goes
 * foreground when the activity finishes while work remains, and stops itself once no client is
 * attached and no operation is left.
 */
package com.garlevia.filewrangler.operation;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.util.SparseArray;

import com.garlevia.filewrangler.FileBrowserActivity;
import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.util.PausableHandler;

import java.util.ArrayList;
import java.util.List;

public class FileOperationService extends Service implements FileOperationProtocol, PausableHandler.Callback {

    private static final String TAG = "FileOperationService";
    private static final int FOREGROUND_NOTIFICATION_ID = 100;

    /**
     * Reply Messenger of the attached activity. While it is null, status messages fall back to
     * notifications.
     */
    private Messenger client = null;

    private final PausableHandler handler = new PausableHandler(this);

    /**
     * Returned to bound clients by onBind and also given to every operation, so commands and
     * status reports land on the same handler.
     */
    final Messenger mMessenger = new Messenger(handler);

    OperationNotificationManager notificationManager = new OperationNotificationManager(this);

    /**
     * Keyed by operation id. An entry is added when an operation starts and removed when its
     * finished message is handled.
     */
    private final SparseArray<FileOperation> fileOperations = new SparseArray<FileOperation>();
    private int operationCount = 0;

    /**
     * Holds boxed ids, so removal must go through remove(Object), not remove(int index).
     */
    private final List<Integer> minimizedOperations = new ArrayList<Integer>();

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Service destroyed");
    }

    /**
     * Forwards the message only when a client is attached and the operation is not minimized. A
     * false result tells the caller to show a notification instead.
     */
    private boolean handleMessageOnClient(FileOperationMessage msg) {
        boolean handled;
        if ((client != null) && !minimizedOperations.contains(msg.getOperationId())) {
            msg.sendMessageTo(client);
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    private boolean isReadyToFinish() {
        return (client == null) && (fileOperations.size() == 0);
    }

    /**
     * The activity is gone for good. If nothing is still running the service stops; otherwise
     * every operation is minimized so its status goes to notifications, and the service goes
     * foreground to keep the work alive.
     */
    private void onClientFinished() {
        Log.i(TAG, "Client finished");
        client = null;
        handler.resume();
        if (isReadyToFinish()) {
            stopSelf();
            stopForeground();
        } else {
            minimizeAllOperations();
            startForeground();
        }
    }

    /**
     * The notification reopens FileBrowserActivity. FLAG_ACTIVITY_SINGLE_TOP reuses an instance
     * already on top, and FLAG_ONE_SHOT lets the PendingIntent fire once. The same id serves as
     * the request code and the notification id.
     */
    private void startForeground() {
        Intent intent = new Intent(this, FileBrowserActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.garlevia.filewrangler.fileOperation",
                FOREGROUND_NOTIFICATION_ID);
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                FOREGROUND_NOTIFICATION_ID, intent,
                PendingIntent.FLAG_ONE_SHOT);

        String title = "File operations still running";
        CharSequence tickerText = title;

        Notification notification = new Notification.Builder(this)
            .setContentTitle(title)
            .setSmallIcon(R.drawable.fw_notification_logo)
            .setAutoCancel(true)
            .setTicker(tickerText)
            .setContentIntent(contentIntent)
            .getNotification();

        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
    }

    private void stopForeground() {
        stopForeground(true);
    }

    /**
     * Already-minimized ids are skipped inside onMinimizeMessageReceived, so calling this again
     * is harmless.
     */
    private void minimizeAllOperations() {
        // Every running id is passed on, so operations that have posted nothing yet are still
        // recorded as minimized.
        for (int i = 0; i < fileOperations.size(); i++) {
            int operationId = fileOperations.keyAt(i);
            onMinimizeMessageReceived(operationId);
        }
    }

    /**
     * Unlike onClientFinished, this minimizes nothing and does not go foreground. The handler
     * stays paused until an activity starts or finishes.
     */
    private void onClientDetached() {
        Log.i(TAG, "Client destroyed");
        client = null;
        handler.pause();
    }

    /**
     * The id is taken before the code is checked, so an unknown code still uses up an id. Any
     * exception is caught below and only logged, leaving nothing registered: for example, a
     * constructor that rejects its input, a null path list, or an empty list for the codes that
     * read the first path.
     */
    private void onStartMessageReceived(FileOperationMessage msg) {

        int operationCode = msg.getOperationCode();
        FileOperation operation = null;
        String targetPath = msg.getTargetNodePath();
        String desiredName = msg.getDesiredName();
        List<String> filePaths = msg.getFilePaths();
        int operationId = getOperationId();

        try {
            switch (operationCode) {
                case COPY_OPERATION_CODE:
                    Log.i(TAG, "Copy " + filePaths + " to " + targetPath);
                    operation = new CopyOperation(operationId, mMessenger,
                            filePaths, targetPath);
                    break;
                case MOVE_OPERATION_CODE:
                    Log.i(TAG, "Move " + filePaths + " to " + targetPath);
                    operation = new MoveOperation(operationId, mMessenger,
                            filePaths, targetPath);
                    break;
                case DELETE_OPERATION_CODE:
                    Log.i(TAG, "Delete " + filePaths);
                    operation = new DeleteOperation(operationId, mMessenger,
                            filePaths);
                    break;
                case RENAME_OPERATION_CODE:
                    Log.i(TAG, "Rename " + filePaths.get(0));
                    operation = new RenameOperation(operationId, mMessenger,
                            filePaths.get(0), desiredName);
                    break;
                case NEW_FOLDER_OPERATION_CODE:
                    Log.i(TAG, "New Folder " + desiredName);
                    // For a new folder, the first path is the parent folder that the new one is
                    // created inside.
                    operation = new NewFolderOperation(operationId, mMessenger,
                            filePaths.get(0), desiredName);
                    break;
                case TAR_COMPRESS_OPERATION_CODE:
                    Log.i(TAG, "TarGZ Compressing " + filePaths);
                    operation = new TarCompressOperation(operationId,
                            mMessenger, filePaths, targetPath, desiredName);
                    break;
                case ZIP_COMPRESS_OPERATION_CODE:
                    Log.i(TAG, "Zip Compressing " + filePaths);
                    operation = new ZipCompressOperation(operationId,
                            mMessenger, filePaths, targetPath, desiredName);
                    break;
                case EXTRACT_OPERATION_CODE:
                    Log.i(TAG, "Extracting Compressing " + filePaths.get(0));
                    operation = new ExtractArchiveOperation(operationId,
                            mMessenger, filePaths.get(0));
                    break;
            }
            // An unknown operation code registers nothing and starts no thread.
            if (operation == null) {
                return;
            }
            fileOperations.put(operationId, operation);
            new Thread(operation).start();
        } catch (Exception e) {
            Log.e(TAG, "Unable to start operation", e);
        }
    }

    /**
     * Ids start at 10000 and rise by one: the first is 10000, the second 10001.
     */
    private int getOperationId() {
        return operationCount++ + 10000;
    }

    /**
     * Drops the operation, forwards the message or shows a finish notification, and stops the
     * service if this was the last operation and no client is attached.
     */
    private void onFinishedMessageReceived(FileOperationMessage msg) {
        Integer id = msg.getOperationId();
        FileOperation operation = fileOperations.get(id);
        if (operation != null) {
            fileOperations.remove(id);
            Log.i(TAG, "Operation " + id + " finished");

        }
        if (!handleMessageOnClient(msg)) {
            notificationManager.sendFinishOperationNotification(
                    msg.getOperationId(), msg.getOperationCode());
        }
        if (isReadyToFinish()) {
            stopSelf();
            stopForeground();
        }
    }

    /**
     * cancel only flags the operation. If it is not running, it is run again on a new thread so it
     * can see the flag and report finishing, as NewFolderOperation.onStart does. Its minimized
     * state and notification are cleared even when the id is unknown.
     */
    private void onCancelMessageReceived(FileOperationMessage msg) {
        int id = msg.getOperationId();
        FileOperation operation = fileOperations.get(id);
        if (operation != null) {
            operation.cancel();
            if (!operation.isRunning()) {
                new Thread(operation).start();
            }
            Log.i(TAG, "Canceling operation " + id);
        }
        clearMinimizeOperation(id);
    }

    /**
     * Going to the foreground earlier is undone here. Operations stay minimized until each one is
     * restored.
     */
    private void onClientAttached(Messenger client) {
        Log.i(TAG, "Client attached");
        this.client = client;
        handler.resume();
        stopForeground();
    }

    private void clearMinimizeOperation(Integer id) {
        if (minimizedOperations.contains(id)) {
            minimizedOperations.remove(id);
        }
        notificationManager.clearNotification(id);
    }

    private void onErrorMessageReceived(FileOperationMessage msg) {
        if (!handleMessageOnClient(msg)) {
            notificationManager.sendErrorNotification(msg.getOperationId());
        }
    }

    /**
     * Values are read on the handler thread before the new thread starts. The conflict is resolved
     * and the operation run again off the handler thread, so the file work does not block message
     * handling. An unknown id is ignored.
     */
    private void onErrorResolvedMessageReceived(FileOperationMessage msg) {
        int id = msg.getOperationId();
        int resolution = msg.getResolutionCode();
        boolean applyToAll = msg.getApplyToAll();
        String desiredName = msg.getDesiredName();
        final FileOperation operation = fileOperations.get(id);
        if (operation != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    operation.resolveConflict(resolution, desiredName,
                            applyToAll);
                    operation.run();
                }
            }).start();

            Log.i(TAG, "Resolving operation " + id + " code: " + resolution);
        }
    }

    /**
     * Minimizes every operation first, so only the restored one stays un-minimized. Then this id's
     * notification is cleared, and its last message is posted to the service's own Messenger. That
     * message goes through normal dispatch and, since the id is no longer minimized, reaches the
     * client with the operation's current state.
     */
    private void onRestoreOperation(FileOperationMessage msg) {
        Integer operationId = msg.getOperationId();

        minimizeAllOperations();

        Log.i(TAG, "Restoring operation: " + operationId);
        clearMinimizeOperation(operationId);
        FileOperation operation = fileOperations.get(operationId);
        if (operation != null) {
            FileOperationMessage message = operation.getLastMessage();
            if (message != null) {
                message.sendMessageTo(mMessenger);
            }
        }
    }

    /**
     * Each id is recorded once. The notification mirrors the last message's type (progress,
     * preparing or error), and any other type, finished included, shows none.
     */
    private void onMinimizeMessageReceived(int operationId) {
        if (!minimizedOperations.contains(operationId)) {
            minimizedOperations.add(operationId);
            Log.i(TAG, "Minimizing operation: " + operationId);
            FileOperation operation = fileOperations.get(operationId);
            // An operation that has posted nothing yet has no notification to mirror.
            if (operation != null && operation.getLastMessage() != null) {
                FileOperationMessage lastMessage = operation.getLastMessage();
                switch (lastMessage.getMessageType()) {
                    case MSG_OPERATION_PROGRESS:
                        notificationManager.sendProgressNotification(
                                lastMessage.getOperationId(),
                                lastMessage.getOperationCode(),
                                lastMessage.getOperationStart(),
                                lastMessage.getDesiredName(),
                                lastMessage.getPercentComplete());
                        break;
                    case MSG_OPERATION_PROGRESS_PREPARING:
                        notificationManager.sendPreparingNotification(
                                lastMessage.getOperationId(),
                                lastMessage.getOperationCode(),
                                lastMessage.getOperationStart());
                        break;
                    case MSG_OPERATION_ERROR:
                        notificationManager.sendErrorNotification(
                                lastMessage.getOperationId());
                        break;
                }

            }
        }
    }

    private void onPreparingMessageReceived(FileOperationMessage msg) {
        if (!handleMessageOnClient(msg)) {
            notificationManager.sendPreparingNotification(
                    msg.getOperationId(), msg.getOperationCode(),
                    msg.getOperationStart());
        }
    }

    private void onProgressMessageReceived(FileOperationMessage msg) {
        if (!handleMessageOnClient(msg)) {
            notificationManager.sendProgressNotification(msg.getOperationId(),
                    msg.getOperationCode(), msg.getOperationStart(),
                    msg.getDesiredName(), msg.getPercentComplete());
        }
    }

    /**
     * Messages are dispatched on the type in arg1, and types not listed are ignored. The started
     * case reads replyTo from the raw Message, because FileOperationMessage does not carry it.
     */
    @Override
    public void handleMessage(Message msg) {
        FileOperationMessage fileOperationMessage = new FileOperationMessage(msg);
        switch (fileOperationMessage.getMessageType()) {
            case MSG_ACTIVITY_STARTED:
                onClientAttached(msg.replyTo);
                break;
            case MSG_ACTIVITY_FINISHED:
                onClientFinished();
                break;
            case MSG_ACTIVITY_DESTROYED:
                onClientDetached();
                break;
            case MSG_START_OPERATION:
                onStartMessageReceived(fileOperationMessage);
                break;
            case MSG_OPERATION_PROGRESS_PREPARING:
                onPreparingMessageReceived(fileOperationMessage);
                break;
            case MSG_OPERATION_PROGRESS:
                onProgressMessageReceived(fileOperationMessage);
                break;
            case MSG_MINIMIZE_OPERATION:
                onMinimizeMessageReceived(fileOperationMessage.getOperationId());
                break;
            case MSG_RESTORE_OPERATION:
                onRestoreOperation(fileOperationMessage);
                break;
            case MSG_OPERATION_ERROR:
                onErrorMessageReceived(fileOperationMessage);
                break;
            case MSG_OPERATION_RESOLVE:
                onErrorResolvedMessageReceived(fileOperationMessage);
                break;
            case MSG_OPERATION_FINISHED:
                onFinishedMessageReceived(fileOperationMessage);
                break;
            case MSG_CANCEL_OPERATION:
                onCancelMessageReceived(fileOperationMessage);
                break;
        }
    }

    /**
     * Acts on activity-started and activity-finished right away and returns false for them. Every
     * other type returns true.
     */
    @Override
    public boolean onStoreMessage(Message msg) {
        boolean handled = false;
        if (msg.arg1 == MSG_ACTIVITY_STARTED) {
            onClientAttached(msg.replyTo);
        } else if (msg.arg1 == MSG_ACTIVITY_FINISHED) {
            onClientFinished();
        } else {
            handled = true;
        }
        return handled;
    }
}
