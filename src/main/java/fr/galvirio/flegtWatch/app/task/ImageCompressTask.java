/*
 * Re-encodes an image as a JPEG at quality 80 into a sibling file, synchronously on the caller's
 * thread. It copies the original's EXIF data to the new file, deletes the original and hands the
 * new file to each observer. If decoding or encoding fails, observers get compressionFailed
 * instead. Observers must be added before compress() is called.
 */
package fr.galvirio.flegtWatch.app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import fr.galvirio.flegtWatch.app.transform.ExifTools;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Compresses a JPEG image on the calling thread and notifies the registered observers of the result.
 */
public class ImageCompressTask {
    private final File toCompress;
    private List<CompressTaskListener> observers = new ArrayList<>();

    public ImageCompressTask(File toCompress) {
        this.toCompress = toCompress;
    }

    public void addObserver(CompressTaskListener taskListener) {
        this.observers.add(taskListener);
    }

    public void removeObserver(CompressTaskListener taskListener) {
        this.observers.remove(taskListener);
    }

    public void compress() {
        // "photo.jpg", "photo.JPG" or "photo.jpeg" becomes "photo_compressed.jpg": the name's
        // extension, if any, is replaced, so the output never overwrites the original.
        String path = this.toCompress.getAbsolutePath();
        int dot = path.lastIndexOf('.');
        // The last dot counts only when it comes after the last separator, so a dot in a directory
        // name is kept: "/a.b/photo" becomes "/a.b/photo_compressed.jpg".
        File compressedImage = new File((dot > path.lastIndexOf(File.separatorChar) ? path.substring(0, dot) : path) + "_compressed.jpg");
        Bitmap bitmap;
        boolean bCompress = false;

        try (FileOutputStream fos = new FileOutputStream(compressedImage);
             BufferedOutputStream out = new BufferedOutputStream(fos, 1024 * 1024)) {
            // decodeFile gives null for a missing or undecodable file, which leaves bCompress
            // false and ends in failure.
            bitmap = BitmapFactory.decodeFile(this.toCompress.getAbsolutePath());

            if (bitmap != null) {
                // Quality 80 on the 0 to 100 scale; compress returns false when encoding fails.
                bCompress = bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            }
        } catch (IOException e) {
            // reported below: bCompress stays false
        }

        if (bCompress) {
            // Runs after try-with-resources has flushed and closed the output, and before the
            // delete, while the original path still exists.
            ExifTools.copy(this.toCompress.getAbsolutePath(), compressedImage.getAbsolutePath());
            this.toCompress.delete();
            onPostExecute(compressedImage);
        } else {
            onError();
        }
    }


    private void onError() {
        for(CompressTaskListener observer : this.observers) {
            observer.compressionFailed();
        }
    }

    private void onPostExecute(File compressedFile) {
        // Iterates over a copy, so an observer may remove itself during its callback without
        // upsetting the loop.
        for(CompressTaskListener observer : new ArrayList<>(this.observers)){
            observer.compressionSuccess(compressedFile);
        }
    }
}
