package com.garlevia.filewrangler.icons;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.SparseArray;
import android.widget.ImageView;

import com.garlevia.filewrangler.R;
import com.garlevia.filewrangler.file.File;
import com.garlevia.filewrangler.model.FileModel;
import com.garlevia.filewrangler.util.PausableThredPoolExecutor;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;

/**
 * Utility class that provides simple functions to work with bitmaps on the UI thread. The handle thumbnail generation on a background thread.
 * 
 */
@Singleton 
public class IconUtility 
{
	@Inject private ThumbnailCache mThumbnailCache;  
	@Inject private PausableThredPoolExecutor mThumbnailExecutor;
	private final SparseArray<Bitmap> bitmapCache = new SparseArray<Bitmap>();
	
	/**
	 * Keys are full MIME types, top-level types or "default". getIconForMimeType unboxes the
	 * "default" entry, so both maps must keep it.
	 */
	private static Map<String, Integer> iconMap = new HashMap<String, Integer>() 
	{{
		put("image", R.drawable.fw_filephoto);
		put("video", R.drawable.fw_filemovie);
		put("text", R.drawable.fw_filetext);
		put("default", R.drawable.fw_filetext);
		put("audio", R.drawable.fw_filemusic);
		
		// List specific custom mimetypes here
		put("application/zip", R.drawable.fw_filezip);	 
		put("application/x-gzip", R.drawable.fw_filezip);
		
	}};
	
	private static Map<String, Integer> detailsIconMap = new HashMap<String, Integer>() 
	{{
		put("image", R.drawable.fw_detail_filephoto);
		put("video", R.drawable.fw_detail_filemovie);
		put("text", R.drawable.fw_detail_filetext);
		put("default", R.drawable.fw_detail_filetext);
		put("audio", R.drawable.fw_detail_filemusic);
		
		// List specific custom mimetypes here
		put("application/zip", R.drawable.fw_detail_filezip);	 
		put("application/x-gzip", R.drawable.fw_detail_filezip);
		
	}};	
	
	public enum IconType
	{
		Thumbnail,
		Details 
	}

	/**
	 * Sets the icon for the fileNode on the specified image view.
	 * (This method should only be used on the UI thread please don't call from anywhere else...)!
	 * 
	 * @param ownerContext instance of context 
	 * @param ownerHandler handler on which the given ImageView resides
	 * @param fileData the contents of the data structure passed in will be used to
	 *                 determine the requirements for populating the icon.
	 * @param view the view on the UI to populate with the icon
	 * @param iconType the requested type of the icon.
	 * @param useThumbnails whether image thumbnails may be generated
	 */
	public void setImageViewNodeIcon(Context ownerContext, Handler ownerHandler, FileModel fileData, ImageView view, IconType iconType, boolean useThumbnails)
	{
		if (fileData != null)
		{
			// Only non-directory files whose MIME type starts with "image" get a generated
			// thumbnail.
			if (canGenerateThumbnails(fileData) && useThumbnails)
			{					
				// This is false when the view already carries a task for the same node. That task
				// is left to finish and nothing is restarted.
				if (cancelPotentialWork(fileData, view))
				{
					Bitmap cachedBitmap = mThumbnailCache.getBitmapFromMemCache(fileData.getNode());
					
					if (cachedBitmap != null)
					{
						view.setImageBitmap(cachedBitmap);
					}
					else
					{
						// Decode target in pixels: 75 for list thumbnails, 300 for the details
						// view.
						int decodeSize = (iconType == IconType.Thumbnail) ? 75 : 300;
						File node = fileData.getNode();
										
						BitmapWorkerTask task = new BitmapWorkerTask(mThumbnailCache, view, ownerHandler, decodeSize, node);
					
						// The AsyncDrawable shows the placeholder and carries the task. It must be
						// on the view before execute, because the task drops its result unless the
						// view's drawable still refers to it.
						AsyncDrawable asyncDrawable = 
								new AsyncDrawable(ownerContext.getResources(), getPlaceHolderIcon(ownerContext.getResources(), fileData, iconType), task);
						
						view.setImageDrawable(asyncDrawable);	
						
						mThumbnailExecutor.execute(task);
					}
				} 
			}
			else
			{
				view.setImageBitmap(getPlaceHolderIcon(ownerContext.getResources(), fileData, iconType));
			}	
		}
	}
	
	/**
	 * Sets the icon for the fileNode on the specified image view using thumbnails.
	 * (This method should only be used on the UI thread please don't call from anywhere else...)!
	 * 
	 * @param ownerContext instance of context 
	 * @param ownerHandler handler on which the given ImageView resides
	 * @param fileData the contents of the data structure passed in will be used to
	 *                 determine the requirements for populating the icon.
	 * @param view the view on the UI to populate with the icon
	 * @param iconType the requested type of the icon.
	 */
	public void setImageViewNodeIcon(Context ownerContext, Handler ownerHandler, FileModel fileData, ImageView view, IconType iconType)
	{
		setImageViewNodeIcon(ownerContext, ownerHandler, fileData, view, iconType, true);
	}	
	
	private boolean cancelPotentialWork(FileModel fileData, ImageView imageView)
	{
		boolean shouldStart = true;
		final BitmapWorkerTask bitmapWorkerTask = BitmapWorkerTask.getBitmapWorkerTask(imageView);
		
		if (bitmapWorkerTask != null)
		{
			final File bitmapNode = bitmapWorkerTask.node;
			
			// This is reference comparison, so a different File instance for the same path counts
			// as other work.
			if (bitmapNode != fileData.getNode())
			{
			  bitmapWorkerTask.cancel(true);
			  // The flag stops a task that is already running from posting. Removing it drops the
			  // task if it is still queued.
			  mThumbnailExecutor.remove(bitmapWorkerTask);
			}
			else 
			{
				shouldStart = false;
			}
		}

		return shouldStart;		
	}
	
	private Bitmap getPlaceHolderIcon(Resources resources, FileModel fileData, IconType iconType)
	{
		Bitmap icon = null;
		
		// The Home special type overrides both the icon type and the directory check.
		if (fileData.getSpecialType() == FileModel.SpecialType.Home)
		{
			icon = getBitmapFromResource(resources, R.drawable.fw_home_folder, true);
		}
		else if (iconType == IconType.Thumbnail)
		{
			if (fileData.isDirectory())
			{
				if (fileData.isUpNode())
					icon = getBitmapFromResource(resources, R.drawable.fw_up, true);
				else
					icon = getBitmapFromResource(resources, R.drawable.fw_folder, true); 
			}
			else
			{
				// Falls back to the part before "/", e.g. "image/x-foo" uses the "image" entry.
				icon = getIconForMimeType(resources, iconMap, fileData.getNode().getMimeType(), true);
			}
		}
		else
		{
			if (fileData.isDirectory())
				icon = getBitmapFromResource(resources, R.drawable.fw_detail_folder, false);
			else
				icon = getIconForMimeType(resources, detailsIconMap, fileData.getNode().getMimeType(), false);
		}
		
		return icon;
	}
	
	private Bitmap getIconForMimeType(Resources resources, Map<String, Integer> map, String mimeType, boolean shouldCache)
	{
		int iconResource = map.get("default");
		
		if (mimeType != null && !mimeType.isEmpty())
		{
			if (map.containsKey(mimeType))
			{
				iconResource = map.get(mimeType);
			}
			else
			{
				String genericMimeType = mimeType.substring(0, mimeType.indexOf("/")); 

				if (map.containsKey(genericMimeType))
					iconResource = map.get(genericMimeType); 
			}
		}
		
		return getBitmapFromResource(resources, iconResource, shouldCache);
	}
	
	private Bitmap getBitmapFromResource(Resources resources, int iconResource, boolean shouldCache)
	{
		// Keyed by resource id. Icons requested with shouldCache false, the detail icons, are
		// decoded again on every call. SparseArray is not synchronized, which ties this to the UI
		// thread.
		Bitmap icon = bitmapCache.get(iconResource);
		if (icon == null)
		{
			icon = BitmapFactory.decodeResource(resources, iconResource);
			
			if (shouldCache)
				bitmapCache.put(iconResource, icon);	
		}

		return icon;		
	}
	
	private boolean canGenerateThumbnails(FileModel fileData)
	{
		boolean canGenerateThumbnails = false;
		
		if (!fileData.isDirectory())
		{
			String mimeType = fileData.getNode().getMimeType();
			
			if (mimeType != null && mimeType.contains("/"))
			{
				String fileType = mimeType.substring(0, mimeType.indexOf("/")); 
				canGenerateThumbnails = fileType.equals("image");
			}
		}
		
		return canGenerateThumbnails;
	}
	
	public void pauseThumbnailGeneration()
	{
		mThumbnailExecutor.pause();
	}
	
	public void resumeThumbnailGeneration()
	{
		mThumbnailExecutor.resume();
	}		
}
