package com.garlevia.filewrangler.util;

import java.io.File;
import java.net.URI;

public class FileUtils {

	public static String getUniqueFileName(String uri, String name) {

		String uniqueName = name;
		File f = new File(URI.create(UriUtils.create(uri, uniqueName)));
		if (f.exists()) {

			String extension = "";
			if (!f.isDirectory() && name.contains(".")) {
				// The extension starts at the first dot, so "a.tar.gz" becomes "a-1.tar.gz". A
				// directory keeps its whole name and gets a suffix, as in "dir.x-1".
				extension = name.substring(name.indexOf("."));
			}

			String nameWithoutExtension = extension.isEmpty() ? name : name.substring(0, name.indexOf("."));

			// check if it exists. if it does rename it with a -1 at the end
			// if that exists change it to a -2 until its unique
			// if the file exists. The name is changed to - + last number + the
			// extension.
			int lastNumber = 1;
			// Tries -1, -2 and so on until no file with that name exists.
			do {

				uniqueName = nameWithoutExtension + "-" + lastNumber + extension;
				f = new File(URI.create(UriUtils.create(uri, uniqueName)));
				lastNumber++;

			} while (f.exists());
		}
		return uniqueName;
	}
}
