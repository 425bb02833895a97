/*
 * Totals the bytes of a file, or of every file under a directory, on a background thread, and
 * shows a running total in a text view. Each step publishes the size in the calculating format,
 * and each update writes it after the title as HTML; the final size takes the same path without
 * the format. The view is held weakly, and once it is gone the next update cancels the task, which
 * ends the walk.
 */
package com.garlevia.filewrangler.util;

import android.os.AsyncTask;
import android.text.Html;
import android.widget.TextView;

import com.garlevia.filewrangler.file.File;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Asynchronously calculate the size of the given directory.
 * 
 */
public class AsyncDirecorySizeCalculator extends AsyncTask<File, String, String> {

	private long size = 0;
	private final WeakReference<TextView> textViewReference;
	private final String calculatingFormat;
	private final String title;

	public AsyncDirecorySizeCalculator(TextView textView, String title, String calculatingFormat) {

		this.textViewReference = new WeakReference<TextView>(textView);
		this.title = title;
		this.calculatingFormat = calculatingFormat;
	}

	@Override
	protected String doInBackground(File... params) {

		publishProgress(getSizeString(true));

		File node = params[0];
		if (!node.isDirectory()) {
			size += node.getSizeInBytes();

		} else {

			List<File> nodes = node.getFiles();
			// Entries come off the front and a folder's contents go on the end, so the tree is
			// walked level by level without recursion.
			while (!(nodes.isEmpty() || isCancelled())) {

				File n = nodes.remove(0);
				if (n.isDirectory()) {
					nodes.addAll(n.getFiles());
				} else {
					size += n.getSizeInBytes();
				}
				publishProgress(getSizeString(true));
			}
		}

		return getSizeString(false);

	}

	private String getSizeString(boolean isCalculating) {
		return isCalculating ? String.format(calculatingFormat, FileSizeUtil.getFileSizeString(size)) : FileSizeUtil
				.getFileSizeString(size);
	}

	@Override
	protected void onProgressUpdate(String... progress) {

		if (textViewReference != null && textViewReference.get() != null) {
			textViewReference.get().setText(Html.fromHtml(title + " " + progress[0]));
		} else {
			this.cancel(true);
		}

	}

	@Override
	protected void onPostExecute(String result) {
		// Simply call the on progress update to the get the result
		// displayed.
		onProgressUpdate(result);
	}
}
