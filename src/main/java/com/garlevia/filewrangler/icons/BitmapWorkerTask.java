/*
 * Loads a thumbnail for one file off the UI thread and hands it to an ImageView. run first tries
 * the disk cache, otherwise decodes the file at reduced resolution, stores the result in both
 * cache levels, then posts it to the view through the owner's Handler or the view itself. The view
 * is only updated while its drawable is still an AsyncDrawable pointing back to this task, so a
 * view that has since been given another request keeps its new content.
 */
package com.garlevia.filewrangler.icons;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.garlevia.filewrangler.file.File;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask implements Runnable
{
	private final WeakReference<Handler> handlerReference;
	private final WeakReference<ImageView> imageViewReference;
	private final int size;
	private final ThumbnailCache mThumbnailCache;
	/**
	 * Set from another thread through cancel; run checks it only after decoding, so a cancelled
	 * task still finishes its decode and caching.
	 */
	boolean cancel;
	/**
	 * Compared by reference against a requested node to decide whether this task already serves
	 * that node.
	 */
	public File node;

	public BitmapWorkerTask(ThumbnailCache thumbNailCache, ImageView imageView, Handler ownerHandler, int size, File node)
	{
		// Use a WeakReference to ensure the ImageView can be garbage collected
		imageViewReference = new WeakReference<ImageView>(imageView);
		handlerReference = new WeakReference<Handler>(ownerHandler);
		this.size = size;
		mThumbnailCache = thumbNailCache;
		this.node = node;
	}

	@Override
	public void run()
	{
		Bitmap bitmap = doInBackground();

		if (!cancel && bitmap != null && getImageViewIfAvailable() != null)
			onPostExecute(bitmap);
	}

	// Decode image in background.
	protected Bitmap doInBackground()
	{
		Bitmap bitmap = mThumbnailCache.getBitmapFromDiskCache(node);

		if (bitmap == null)
			bitmap = getNodeThumbnail(node, size, size);

		if (bitmap != null)
			mThumbnailCache.addBitmapToCache(node, bitmap);

		return bitmap;
	}

	// Once complete, see if ImageView is still around and set bitmap.
	protected void onPostExecute(final Bitmap bitmap)
	{
		final ImageView imageView = getImageViewIfAvailable();

		if (imageView != null)
		{

			// run executes on an executor thread, so setting the bitmap is wrapped here for
			// posting to the thread that owns the view.
			Runnable displayImage = new Runnable()
			{
				@Override
				public void run()
				{
					imageView.setImageBitmap(bitmap);
				}
			};

			Handler notifyHandler = null;
			if (handlerReference != null)
				notifyHandler = handlerReference.get();

			if (notifyHandler != null)
				notifyHandler.post(displayImage);
			else
				imageView.post(displayImage);
		}
	}

	private ImageView getImageViewIfAvailable()
	{
		if (imageViewReference != null)
		{
			ImageView imageView = imageViewReference.get();
			BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// The identity check rejects a view whose drawable now belongs to another task or to
			// none, so a stale result never overwrites a newer request.
			if (this == bitmapWorkerTask && imageView != null)
			{
				return imageView;
			}
		}

		return null;
	}

	protected static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
	{
		if (imageView != null)
		{
			Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable)
			{
				AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	private Bitmap getNodeThumbnail(File node, int width, int height)
	{
		Bitmap decodedBmp = null;

		if (!node.isDirectory())
		{
			BitmapFactory.Options options = new BitmapFactory.Options();

			// The first pass only fills in the dimensions without allocating pixels; zero
			// dimensions mean the file could not be decoded as an image, and null is returned.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(node.getPath(), options);

			if (options.outHeight != 0 && options.outWidth != 0)
			{

				options.inSampleSize = calculateInSampleSize(options, width, height);
				options.inJustDecodeBounds = false;

				decodedBmp = BitmapFactory.decodeFile(node.getPath(), options);
			}
		}

		return decodedBmp;

	}

	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
	{
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;

		if (height > reqHeight || width > reqWidth)
		{

			// The scale is taken from the shorter side: a 1000x600 image with a request of 75
			// gives round(600/75) = 8, so the short side ends near the requested size.
			if (width > height)
				inSampleSize = Math.round((float) height / (float) reqHeight);
			else
				inSampleSize = Math.round((float) width / (float) reqWidth);
		}

		return inSampleSize;
	}

	public void cancel(boolean cancel)
	{
		this.cancel = cancel;
	}

}
