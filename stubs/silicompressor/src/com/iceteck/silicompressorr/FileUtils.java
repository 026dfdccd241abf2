/*
 * Stand-in for the library com.iceteck.silicompressorr (its FileUtils class), which no package
 * registry serves. Only the members the app calls are here: getExtension gives the extension of a
 * path with its leading dot (".jpg"), getMimeType gives a file's MIME type from that extension
 * through android.webkit.MimeTypeMap.
 */
package com.iceteck.silicompressorr;

import android.webkit.MimeTypeMap;

import java.io.File;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * @return the extension with its dot, for example ".mp4"; "" when the path has none; null for
     * a null path
     */
    public static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        if (dot > slash) {
            return path.substring(dot);
        }
        return "";
    }

    /**
     * @return the MIME type for the file's extension, "application/octet-stream" when the
     * extension is missing or unknown
     */
    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        String mimeType = null;
        if (extension != null && extension.length() > 1) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1).toLowerCase());
        }
        return mimeType != null ? mimeType : "application/octet-stream";
    }
}
