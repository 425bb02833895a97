/*
 * Builds and posts status notifications for file operations, each posted under the operation's
 * notification id, so a later post for the same id replaces the earlier one. Operation codes from
 * FileOperationProtocol pick the string resources used as titles. The preparing and progress
 * methods both end in one private builder that shows a progress bar. Every notification opens
 * FileBrowserActivity through a PendingIntent that carries the id. The system NotificationManager
 * is looked up on first use and then cached, and clearNotification cancels by the same id.
 */
package com.garlevia.filewrangler.operation;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.garlevia.filewrangler.FileBrowserActivity;
import com.garlevia.filewrangler.R;

public class OperationNotificationManager implements FileOperationProtocol {
	/**
	 * Stays null until getNotificationManager fills it, so reads go through that method rather
	 * than through the field.
	 */
	NotificationManager notificationManager;
	Context context;
	
	public OperationNotificationManager(Context context) {
		this.context = context;
	}
	
	/**
	 * The tar.gz and zip operations share the compress title. An unknown code leaves the title
	 * null.
	 */
	public void sendFinishOperationNotification(int notificationId, int operationCode) {
		
		String title = null;
		
		switch(operationCode) {
			case COPY_OPERATION_CODE:
				title = context.getString(R.string.copy_finished_notification_title);
				break;
			case MOVE_OPERATION_CODE:
				title = context.getString(R.string.move_finished_notification_title);
				break;
			case DELETE_OPERATION_CODE:
				title = context.getString(R.string.delete_finished_notification_title);
				break;
			case RENAME_OPERATION_CODE:
				title = context.getString(R.string.rename_finished_notification_title);
				break;
			case NEW_FOLDER_OPERATION_CODE:
				title = context.getString(R.string.create_folder_finished_notification_title);
				break;
			case TAR_COMPRESS_OPERATION_CODE:
			case ZIP_COMPRESS_OPERATION_CODE:
				title = context.getString(R.string.compress_finished_notificaiton_title);
				break;
			case EXTRACT_OPERATION_CODE:
				title = context.getString(R.string.extract_finished_notificaiton_title);
				break;
			default:
				break;
		}
		
		int icon = R.drawable.fw_notification_logo;
		PendingIntent restoreIntent = getRestoreIntent(notificationId);
		// Not ongoing and auto-cancelled, so the user can swipe it away or tap it to clear it, and
		// it replaces the progress notification posted under this id.
		Notification notification = new Notification.Builder(context)
			.setContentTitle(title)
			.setAutoCancel(true)
			.setSmallIcon(icon)
			.setContentIntent(restoreIntent)
			.setTicker(title)
			.setOngoing(false)
			.getNotification();
		
		getNotificationManager().notify(notificationId, notification);
	}
	
	/**
	 * Uses the same fixed title and message whatever the operation code was.
	 */
	public void sendErrorNotification(int notificationId) {
		String title = context.getString(R.string.error_notification_title);
		String message = context.getString(R.string.error_notification_message);
		
		int icon = R.drawable.fw_notification_logo;
		PendingIntent restoreIntent = getRestoreIntent(notificationId);
		// Ongoing, so a swipe does not remove it, while auto-cancel clears it once the user taps
		// it.
		Notification notification = new Notification.Builder(context)
			.setContentTitle(title)
			.setContentText(message)
			.setSmallIcon(icon)
			.setAutoCancel(true)
			.setOngoing(true)
			.setTicker(title)
			.setContentIntent(restoreIntent)
			.getNotification();
		
		getNotificationManager().notify(notificationId, notification);
	}
	
	/**
	 * Shows the preparing string as the title with no content text, and passes a null percentage
	 * so the bar is indeterminate.
	 */
	public void sendPreparingNotification(int notificationId, int operationCode, long when) {
		int icon = R.drawable.fw_notification_logo;
		String message = null;
		
		switch(operationCode) {
			case COPY_OPERATION_CODE:
				message = context.getString(R.string.copy_preparing_notification_title);
				break;
			case MOVE_OPERATION_CODE:
				message = context.getString(R.string.move_preparing_notification_title);
				break;
			case DELETE_OPERATION_CODE:
				message = context.getString(R.string.delete_preparing_notification_title);
				break;
			case RENAME_OPERATION_CODE:
				message = context.getString(R.string.rename_preparing_notification_title);
				break;
			case NEW_FOLDER_OPERATION_CODE:
				message = context.getString(R.string.create_folder_preparing_notification_title);
				break;
			case TAR_COMPRESS_OPERATION_CODE:
			case ZIP_COMPRESS_OPERATION_CODE:
				message = context.getString(R.string.compress_preparing_notificaiton_title);
				break;
			case EXTRACT_OPERATION_CODE:
				message = context.getString(R.string.extract_preparing_notificaiton_title);
				break;
			default:
				break;
		}
		// Six arguments, with the icon second, so this resolves to the private builder and not to
		// the public overload that takes an operation code.
		sendProgressNotification(notificationId, icon, when, message, null, null);
	}
	
	/**
	 * Maps the operation code to a title and shows currentNodeName as the content text under it.
	 */
	public void sendProgressNotification(int notificationId, 
			int operationCode, 
			long when, 
			String currentNodeName, 
			Integer percentComplete) {
			
		String title = null;
		int icon = R.drawable.fw_notification_logo;
		
		switch(operationCode) {
			case COPY_OPERATION_CODE:
				title = context.getString(R.string.copy_progress_notification_title);
				break;
			case MOVE_OPERATION_CODE:
				title = context.getString(R.string.move_progress_notification_title);
				break;
			case DELETE_OPERATION_CODE:
				title = context.getString(R.string.delete_progress_notification_title);
				break;
			case RENAME_OPERATION_CODE:
				title = context.getString(R.string.rename_progress_notification_title);
				break;
			case NEW_FOLDER_OPERATION_CODE:
				title = context.getString(R.string.create_folder_progress_notification_title);
				break;
			case TAR_COMPRESS_OPERATION_CODE:
			case ZIP_COMPRESS_OPERATION_CODE:
				title = context.getString(R.string.compress_progress_notificaiton_title);
				break;
			case EXTRACT_OPERATION_CODE:
				title = context.getString(R.string.extract_progress_notificaiton_title);
				break;
			default:
				break;
		}
		
		// Same six-argument private builder; currentNodeName becomes the content text under the
		// mapped title.
		sendProgressNotification(notificationId, icon, when, title, currentNodeName, percentComplete);
	}
	
	public void clearNotification(int notificationId) {
		getNotificationManager().cancel(notificationId);
	}
	
	/**
	 * The notification id doubles as the request code, so each operation gets its own
	 * PendingIntent instead of reusing another's extras, and FLAG_ONE_SHOT lets it fire only once.
	 * SINGLE_TOP hands the intent to an existing top instance instead of stacking a new activity,
	 * and the extra tells the activity which operation it came from.
	 */
	private PendingIntent getRestoreIntent(int notificationId) {		
		Intent notifyIntent = new Intent(context, FileBrowserActivity.class);
		notifyIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		notifyIntent.putExtra("com.garlevia.filewrangler.fileOperation", notificationId);
		
		PendingIntent restoreIntent = PendingIntent.getActivity(
				context, 
				notificationId, 
				notifyIntent, 
				PendingIntent.FLAG_ONE_SHOT);
		
		return restoreIntent;
	}
	
	private void sendProgressNotification(int notificationId, 
			int icon, 
			long when, 
			String title, 
			String progressText, 
			Integer percentComplete) {
		
		// A null or zero percentage both give an indeterminate bar; 40, for example, shows 40 of a
		// maximum of 100.
		int progress = percentComplete == null ? 0 : percentComplete;
		boolean indeterminate = progress == 0;
		
		PendingIntent restoreIntent = getRestoreIntent(notificationId);
		Notification notification = new Notification.Builder(context)
			.setContentTitle(title)
			.setSmallIcon(icon)
			.setAutoCancel(true)
			.setContentIntent(restoreIntent)
			.setWhen(when)
			.setProgress(100, progress, indeterminate)
			.setOngoing(true)
			.setContentText(progressText)
			.getNotification();
		
		getNotificationManager().notify(notificationId, notification);
	}
	
	/**
	 * The service is fetched on the first notify or cancel and reused for every later call.
	 */
	private NotificationManager getNotificationManager() {
		if (notificationManager == null) {
			notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	
		return notificationManager;
	}
}
