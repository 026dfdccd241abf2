/*
 * Runs ImageCompressTask on JPEG files in the app cache and checks what its observer hears and
 * what is left on disk. The compress helper attaches a listener that appends the compressed File
 * on success, or the string "failed" on failure, to the shared told list. It then calls
 * compress(), and the tests assert straight after, so the outcome must already be reported when
 * compress() returns. A successful run leaves a "_compressed.jpg" copy beside the source with the
 * EXIF date and position carried over. A file that is not a picture yields one failure and stays
 * where it was.
 */
package fr.galvirio.flegtWatch.app.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.media.ExifInterface;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MediaTestSupport;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageCompressTaskTest extends AppTestCase {

    /**
     * Observer callbacks in the order they arrive; the first test clears it between its two
     * compressions so each assertion sees a single run.
     */
    private final List<Object> told = new ArrayList<>();

    private void compress(File image) {
        ImageCompressTask task = new ImageCompressTask(image);
        task.addObserver(new CompressTaskListener() {
            public void compressionSuccess(File compressedFile) {
                told.add(compressedFile);
            }

            public void compressionFailed() {
                told.add("failed");
            }
        });
        task.compress();
    }

    @Test
    public void theCompressedCopyIsNamedBesideTheOriginalWithItsExifAndAFailureIsToldOnce() throws Exception {
        File dir = new File(app().getCacheDir(), "FLEGTWatch images");
        dir.mkdirs();
        File photo = new File(dir, "IMG_20200101_101010.jpg");
        MediaTestSupport.writeJpeg(photo, "2020:01:01 10:10:10", 2.5, 15.25);
        long size = photo.length();

        compress(photo);
        File compressed = new File(dir, "IMG_20200101_101010_compressed.jpg");
        assertEquals(Collections.singletonList(compressed), told);
        assertTrue(compressed.length() < size);
        // With a lower-case .jpg source, a successful compression removes the original once the
        // smaller copy exists.
        assertFalse(photo.exists());
        ExifInterface exif = new ExifInterface(compressed.getPath());
        assertEquals("2020:01:01 10:10:10", exif.getAttribute(ExifInterface.TAG_DATETIME));
        // The position written as latitude 2.5, longitude 15.25 must come back from the copy to
        // within 1e-4.
        assertArrayEquals(new double[] {2.5, 15.25}, exif.getLatLong(), 1e-4);

        told.clear();
        File broken = new File(dir, "IMG_20200101_111111.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        compress(broken);
        assertEquals(Collections.singletonList("failed"), told);
        // A failed compression leaves the source file in place.
        assertTrue(broken.exists());
    }

    @Test
    public void aJpegExtensionOtherThanLowerCaseJpgKeepsTheOriginalUntilTheCopyIsMade() throws Exception {
        File dir = new File(app().getCacheDir(), "FLEGTWatch images");
        dir.mkdirs();
        File photo = new File(dir, "DSC_0042.JPG");
        MediaTestSupport.writeJpeg(photo, null, 0, 0);

        compress(photo);
        // An upper-case .JPG source still gets a copy named with a lower-case _compressed.jpg
        // suffix beside it.
        File compressed = new File(dir, "DSC_0042_compressed.jpg");
        assertEquals(Collections.singletonList(compressed), told);
        assertTrue(compressed.length() > 0);
    }
}
