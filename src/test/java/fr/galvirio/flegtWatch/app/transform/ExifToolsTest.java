/*
 * Checks how ExifTools.getDateFromExif turns a JPEG's EXIF date into a compact timestamp, and when
 * it returns null instead.
 */
package fr.galvirio.flegtWatch.app.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MediaTestSupport;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifToolsTest extends AppTestCase {

    @Test
    public void theDateTakenBecomesAResourceTimestampAndIsNullWithoutOne() throws Exception {
        File dir = app().getCacheDir();
        File dated = new File(dir, "dated.jpg");
        MediaTestSupport.writeJpeg(dated, "2004:10:04 16:35:18", 2.5, 15.25);
        // "2004:10:04 16:35:18" loses its separators: the eight date digits, an underscore, then
        // the six time digits.
        assertEquals("20041004_163518", ExifTools.getDateFromExif(dated));

        File undated = new File(dir, "undated.jpg");
        MediaTestSupport.writeJpeg(undated, null, 0, 0);
        assertNull(ExifTools.getDateFromExif(undated));
        // A JPEG with no date tag and a file that does not exist both give null rather than an
        // exception.
        assertNull(ExifTools.getDateFromExif(new File(dir, "missing.jpg")));

        File blank = new File(dir, "blank.jpg");
        MediaTestSupport.writeJpeg(blank, "    :  :     :  :  ", 2.5, 15.25);
        assertNull(ExifTools.getDateFromExif(blank));
        File padded = new File(dir, "padded.jpg");
        MediaTestSupport.writeJpeg(padded, "2004:10:04  6:35:18", 2.5, 15.25);
        // A placeholder made only of spaces and colons, and an hour padded with a space instead of
        // a zero, are both rejected with null.
        assertNull(ExifTools.getDateFromExif(padded));
    }
}
