package com.garlevia.filewrangler.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom Utility class for mapping extensions to mime types. If this class fails to find the mime type for a
 * particular extension, "application/octet-stream" will be returned.
 * 
 */
public class MimeTypeUtils {

	private static MimeTypeUtils singleton;

	private static final Map<String, String> mimeTypeMap = new HashMap<String, String>() {
		{
			put("mkv", "video/x-matroska");
			// Matches only when the caller passes the compound extension "tar.gz".
			put("tar.gz", "application/x-gzip");
			put("tgz", "application/x-gzip");
			put("gz", "application/x-gzip");
		}

	};
	// MimeTypeMap to use
	private final MimeTypeMap webkitMap;

	public static MimeTypeUtils getSingleton() {

		if (singleton == null) {
			singleton = new MimeTypeUtils();
		}
		return singleton;
	}

	private MimeTypeUtils() {
		webkitMap = MimeTypeMap.getSingleton();
	}

	public String getMimeTypeFromExtension(String extension) {

		// This table wins, so archives keep the type the rest of the app checks for (newer platforms
		// name gzip "application/gzip"). Other extensions come from the platform map, and anything
		// else becomes "application/octet-stream".
		return mimeTypeMap.containsKey(extension) ? mimeTypeMap.get(extension) : webkitMap
				.hasExtension(extension) ? webkitMap.getMimeTypeFromExtension(extension) : "application/octet-stream";
	}

	public static String getCommonMimeType(List<String> mimetypes) {

		// Null or empty input gives null.
		if (mimetypes != null && !mimetypes.isEmpty()) {
			String mimePrimary = "";
			String mimeSecondary = "";

			for (String mimetype : mimetypes) {

				String[] parts = mimetype.split("/");

				// The first type seeds both halves.
				if (mimePrimary.isEmpty() || mimeSecondary.isEmpty()) {

					mimePrimary = parts[0];
					mimeSecondary = parts[1];

				} else {

					if (!mimePrimary.equals(parts[0])) {

						mimePrimary = "*";
						mimeSecondary = "*";
						break;

					} else if (!mimeSecondary.equals(parts[1])) {
						mimeSecondary = "*";
					}
				}
			}
			return mimePrimary + "/" + mimeSecondary;
		} else {

			return null;
		}
	}

}
