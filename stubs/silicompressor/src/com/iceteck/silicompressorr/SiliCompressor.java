/*
 * Stand-in for the library com.iceteck.silicompressorr (SiliCompressor), which no package registry
 * serves. Only the member the app calls is here: compressVideo does not re-encode the video, it
 * copies the source into a new VIDEO_<timestamp>.mp4 file in the destination folder and returns
 * that file's path.
 */
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SiliCompressor {

    private final Context context;

    private SiliCompressor(Context context) {
        this.context = context;
    }

    public static SiliCompressor with(Context context) {
        return new SiliCompressor(context);
    }

    /**
     * Width, height and bitrate are accepted but not applied: the stand-in only copies.
     *
     * @return the path of the new file in destinationDir
     */
    public String compressVideo(String videoFilePath, String destinationDir, int outWidth, int outHeight, int bitrate) throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File destination = new File(destinationDir, "VIDEO_" + timeStamp + ".mp4");
        try (InputStream in = new FileInputStream(videoFilePath);
             OutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[0x10000];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
            }
        }
        return destination.getAbsolutePath();
    }
}
