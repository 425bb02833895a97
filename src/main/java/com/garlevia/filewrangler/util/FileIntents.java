package com.garlevia.filewrangler.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.file.LocalFile;

import java.util.List;

public class FileIntents {

	/**
	 * Gets an intent that deals with the given file.
	 * 
	 * @return An intent, or null if no activity can handle it.
	 */
	public static Intent getIntent(File node, Context context) {

		String mimeType = node.getMimeType();

		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Only LocalFile works here. Any other File type fails the cast.
		intent.setDataAndType(Uri.fromFile(((LocalFile) node).getFile()), mimeType);

		// Callers must handle null, which means no activity can open the file.
		return isIntentAvailable(intent, context) ? intent : null;
	}

	/**
	 * Determines whether the given intent is available for use.
	 * 
	 * @return True if the intent is supported, false otherwise.
	 */
	private static boolean isIntentAvailable(Intent intent, Context context) {

		final PackageManager packageManager = context.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, matching what
		// startActivity would resolve.
		List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return resolveInfo.size() > 0;
	}
}
