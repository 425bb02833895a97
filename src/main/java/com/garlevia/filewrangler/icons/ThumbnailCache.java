/*
 * Two-level thumbnail cache keyed per file version: an in-memory LRU bounded by bytes and a 10 MB
 * disk LRU named thumbnails. Callers read memory and disk separately but write both at once
 * through addBitmapToCache.
 */
package com.garlevia.filewrangler.icons;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.garlevia.filewrangler.file.File;
import com.google.inject.Inject;

public class ThumbnailCache 
{
    private static final int DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private LruCache<String, Bitmap> mMemoryCache;
    private DiskLruImageCache mDiskCache;
    
    @Inject
    public ThumbnailCache(Context context)
    {
        final int memClass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        // The budget is one eighth of the app memory class, converted from megabytes to bytes; a
        // memory class of 64 gives 8 MB, or 8388608 bytes.
        final int cacheSize = 1024 * 1024 * memClass / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) 
        {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) 
            {
                // The cache size will be measured in bytes rather than number of items.
                return bitmap.getByteCount();
            }
        };        
        
        mDiskCache = new DiskLruImageCache(context, "thumbnails", DISK_CACHE_SIZE);
    }	
	
    public Bitmap getBitmapFromMemCache(File node) 
    {
    	String key = getImageKey(node);
    	return mMemoryCache.get(key);
    }
    
    public void addBitmapToCache(File node, Bitmap bitmap)
    {
    	String key = getImageKey(node);
    	
        // Each level keeps an existing entry, so a bitmap that came from the disk cache and is
        // re-added here only fills the memory level.
        if (!mDiskCache.containsKey(key))
        	mDiskCache.put(key, bitmap);

        if (mMemoryCache.get(key) == null)
        	mMemoryCache.put(key, bitmap);
    }    
    
    public Bitmap getBitmapFromDiskCache(File node)
    {
    	String key = getImageKey(node);
    	return mDiskCache.getBitmap(key);
    }
    
    public String getImageKey(File node) 
    {
    	// Modified time and size are part of the key, so a changed file misses the cache; spaces
    	// are dropped and slashes become #, turning a/b c into a#bc.
    	String key = new StringBuilder(String.valueOf(node.getUriString())).append(node.getLastModifiedString()).append(node.getSizeString()).toString();
    	
    	key = key.replace(" ", "").replace("/", "#");
    	
    	return key;
    }    
}
