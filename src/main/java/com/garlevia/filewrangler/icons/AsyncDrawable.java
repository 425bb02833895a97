package com.garlevia.filewrangler.icons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.lang.ref.WeakReference;

/**
 * Shows the placeholder while its task makes the thumbnail. The task is held weakly so the
 * drawable does not keep it alive.
 */
public class AsyncDrawable extends BitmapDrawable
{
	private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

	public AsyncDrawable(Resources res, Bitmap placeholder, BitmapWorkerTask bitmapWorkerTask)
	{
		super(res, placeholder);
		bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
	}

	public BitmapWorkerTask getBitmapWorkerTask()
	{
		return bitmapWorkerTaskReference.get();
	}
}
