package com.garlevia.filewrangler.util;

import android.net.Uri;

import java.io.File;
import java.net.URI;

public class UriUtils {

    public static String create(String uri, String... paths) {
        Uri temp = Uri.parse(uri);

        for (String path : paths) {
            // Each segment is encoded, so a '/' inside it becomes %2F rather than a separator.
            temp = Uri.withAppendedPath(temp, Uri.encode(path));
        }

        return temp.toString();
    }

    public static Uri createUri(Uri uri, String... paths) {
        for (String path : paths) {
            // Unlike create(), null and empty segments are skipped.
            if (path != null && !path.isEmpty()) {
                uri = Uri.withAppendedPath(uri, Uri.encode(path));
            }
        }

        return uri;
    }

    public static File createLocalFile(String uri) {
        return new File(URI.create(uri));
    }

    public static String getNormalizedUri(String uri) {

        if (uri != null && uri.endsWith("/")) {
            // Slashes collapse only with a trailing '/': "a//b/" gives "a/b", while "a//b" is
            // returned unchanged. Slashes right after a scheme's colon stay, so
            // "content://media/" keeps its authority.
            return uri.substring(0, uri.length() - 1).replaceAll("([^:/])/+", "$1/");
        }

        return uri;
    }
}
