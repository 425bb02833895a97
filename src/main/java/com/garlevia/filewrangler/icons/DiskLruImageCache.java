/*
 * Keeps bitmaps on disk as PNG entries of a DiskLruCache in the app cache directory, one value per
 * entry, under the MD5-hex keys that hash produces. Each public method other than the constructor
 * first checks diskCache, which stays null when opening failed, and then acts as a miss or a
 * no-op. put compresses, commits and flushes the journal; containsKey and getBitmap read through a
 * snapshot that they close. I/O failures are logged and turned into a miss or a no-op.
 */
package com.garlevia.filewrangler.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps kept as PNG files in a folder of the app's cache, least recently used dropped first.
 * DiskLruCache allows only [a-z0-9_-] in keys, so each key is stored under its MD5 in hex.
 */
public class DiskLruImageCache
{
	private static final String TAG = DiskLruImageCache.class.getSimpleName();
	private DiskLruCache diskCache;

	public DiskLruImageCache(Context context, String uniqueName, int maxBytes)
	{
		try
		{
			// App version 1 and one value per entry; maxBytes caps the total size, and the least
			// recently used entries are evicted beyond it.
			diskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, maxBytes);
		}
		catch (IOException e)
		{
			// diskCache stays null here, so every later call treats the cache as empty.
			Log.e(TAG, "Could not open the disk cache", e);
		}
	}

	public boolean containsKey(String key)
	{
		if (diskCache == null)
			return false;

		try
		{
			DiskLruCache.Snapshot snapshot = diskCache.get(hash(key));
			if (snapshot == null)
				return false;

			// A snapshot holds open streams on the entry, so it is closed before reporting a hit.
			snapshot.close();
			return true;
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not read " + key, e);
			return false;
		}
	}

	public void put(String key, Bitmap bitmap)
	{
		if (diskCache == null)
			return;

		DiskLruCache.Editor editor = null;
		try
		{
			editor = diskCache.edit(hash(key));
			if (editor == null)
				return;	// Another thread is writing this entry.

			OutputStream out = editor.newOutputStream(0);
			try
			{
				// PNG is lossless, so the quality of 100 has no effect; out is closed in finally
				// before commit so the entry file is complete.
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			finally
			{
				out.close();
			}
			// commit publishes the entry and flush writes the journal, so the entry is still found
			// after the process restarts.
			editor.commit();
			diskCache.flush();
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not write " + key, e);
			try
			{
				// abort discards the partial entry; editor is still null if edit itself threw.
				if (editor != null)
					editor.abort();
			}
			catch (IOException ignored)
			{
			}
		}
	}

	public Bitmap getBitmap(String key)
	{
		if (diskCache == null)
			return null;

		DiskLruCache.Snapshot snapshot = null;
		try
		{
			snapshot = diskCache.get(hash(key));
			if (snapshot == null)
				return null;

			InputStream in = snapshot.getInputStream(0);
			// decodeStream returns null for data it cannot decode, so a damaged entry reads as a
			// miss; the stream closes with the snapshot in finally.
			return BitmapFactory.decodeStream(in);
		}
		catch (IOException e)
		{
			Log.e(TAG, "Could not read " + key, e);
			return null;
		}
		finally
		{
			if (snapshot != null)
				snapshot.close();
		}
	}

	private static String hash(String key)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
			// The 16 digest bytes are read as a positive BigInteger and zero-padded to 32
			// lowercase hex digits, so a digest starting with a zero byte still gives a full
			// 32-character key made only of [0-9a-f].
			return String.format("%032x", new BigInteger(1, digest));
		}
		catch (NoSuchAlgorithmException e)
		{
			// Every Java platform must provide MD5, so this is not expected to run.
			throw new IllegalStateException(e);
		}
	}
}
