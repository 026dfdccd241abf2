/*
 * Checks that Tools shows an EXIF date string in the app's day/month/year pattern, and that the
 * shown form parses to epoch millis and formats back.
 */
package fr.galvirio.flegtWatch.app.utils;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;

import java.util.GregorianCalendar;

import fr.galvirio.flegtWatch.app.AppTestCase;

public class ToolsTest extends AppTestCase {

    @Test
    public void anExifDateIsShownInTheAppPatternAndParsesBack() {
        Context context = app();
        String shown = Tools.getDateAsString(context, "2021:03:04 05:06:07");
        assertEquals("04/03/2021 05:06:07", shown);
        // GregorianCalendar months start at 0, so 2 is March.
        long date = new GregorianCalendar(2021, 2, 4, 5, 6, 7).getTimeInMillis();
        assertEquals(date, Tools.getDateAsLong(context, shown));
        assertEquals(shown, Tools.getDateAsString(context, date));
        // Only the display pattern parses; a string still in EXIF form gives 0.
        assertEquals(0L, Tools.getDateAsLong(context, "2021:03:04 05:06:07"));
    }
}
