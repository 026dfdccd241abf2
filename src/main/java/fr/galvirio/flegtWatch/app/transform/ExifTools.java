/*
 * Copies a fixed set of EXIF tags from one image file to another, and turns the EXIF DateTime of a
 * media file into a compact timestamp string. The copy reads both files through ExifInterface and
 * overwrites a target tag only where the source has a value, then rewrites the target on disk.
 * Date extraction reads the DateTime tag and passes it to a private parser. The public caller
 * catches that parser's failures and returns null instead.
 */
package fr.galvirio.flegtWatch.app.transform;

import android.os.Build;
import android.support.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Utilities to update/get EXIF metadata info.
 */
public class ExifTools {

    /**
     * Copy EXIF attributes from base to dest media picture.
     *
     * @param source source media full path
     * @param target dest media full path
     * @return true if success
     */
    public static boolean copy(String source, String target) {
        // setAttribute changes only the in-memory copy, so a read failure on either file before
        // saveAttributes leaves the target file unchanged and returns false.
        try {
            ExifInterface base = new ExifInterface(source);
            ExifInterface dest = new ExifInterface(target);

            // Tags are grouped by API level. F-number, exposure time and ISO are copied at API 11
            // or higher, GPS altitude and its reference at 9 or higher, and focal length with the
            // GPS date, time and method at 8 or higher. The tags after these groups are copied on
            // every level.
            if (Build.VERSION.SDK_INT >= 11) { // Build.VERSION_CODES.HONEYCOMB
                // A tag missing from the source is skipped, not copied as null, so the target
                // keeps whatever value it already had for that tag.
                if (base.getAttribute(ExifInterface.TAG_F_NUMBER) != null)
                    dest.setAttribute(ExifInterface.TAG_F_NUMBER, base.getAttribute(ExifInterface.TAG_F_NUMBER));
                if (base.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null)
                    dest.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, base.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
                if (base.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null)
                    dest.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, base.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
            }

            if (Build.VERSION.SDK_INT >= 9) { // Build.VERSION_CODES.GINGERBREAD
                if (base.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null)
                    dest.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, base.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
                if (base.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null)
                    dest.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, base.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
            }

            if (Build.VERSION.SDK_INT >= 8) { // Build.VERSION_CODES.FROYO
                if (base.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null)
                    dest.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, base.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
                if (base.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null)
                    dest.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, base.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
                if (base.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null)
                    dest.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, base.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
                if (base.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null)
                    dest.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, base.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
            }

            if (base.getAttribute(ExifInterface.TAG_DATETIME) != null)
                dest.setAttribute(ExifInterface.TAG_DATETIME, base.getAttribute(ExifInterface.TAG_DATETIME));
            if (base.getAttribute(ExifInterface.TAG_FLASH) != null)
                dest.setAttribute(ExifInterface.TAG_FLASH, base.getAttribute(ExifInterface.TAG_FLASH));
            if (base.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null)
                dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE, base.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            if (base.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null)
                dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, base.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
            if (base.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null)
                dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, base.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            if (base.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null)
                dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, base.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
            if (base.getAttribute(ExifInterface.TAG_MAKE) != null)
                dest.setAttribute(ExifInterface.TAG_MAKE, base.getAttribute(ExifInterface.TAG_MAKE));
            if (base.getAttribute(ExifInterface.TAG_MODEL) != null)
                dest.setAttribute(ExifInterface.TAG_MODEL, base.getAttribute(ExifInterface.TAG_MODEL));
            if (base.getAttribute(ExifInterface.TAG_ORIENTATION) != null)
                dest.setAttribute(ExifInterface.TAG_ORIENTATION, base.getAttribute(ExifInterface.TAG_ORIENTATION));
            if (base.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null)
                dest.setAttribute(ExifInterface.TAG_WHITE_BALANCE, base.getAttribute(ExifInterface.TAG_WHITE_BALANCE));

            // Writes the collected changes into the target file; without this call every
            // setAttribute above is lost.
            dest.saveAttributes();

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Exif date is stored like <i>2004:10:04 16:35:18</i>.
     * We parse it to string with the pattern yyyyMMdd_HHmmss.
     *
     * @param dateTimeFromExif yyyy:mm:dd hh:mm:ss
     * @return yyyyMMdd_HHmmss
     */
    private static String getDateAsResourceTimestamp(String dateTimeFromExif) {
        // e.g. "2004:10:04 16:35:18" splits at each colon or space into 2004, 10, 04, 16, 35, 18.
        // Fewer than six parts throws ArrayIndexOutOfBoundsException and a non-numeric part throws
        // NumberFormatException, both left to the caller. Parts past the sixth are ignored.
        final String[] datePart = dateTimeFromExif.split(":| "); // split by ':' and space
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        // The deprecated Date constructor takes years since 1900 and a zero-based month, so 2004
        // becomes 104 and month 10 becomes 9. Out-of-range fields roll over rather than fail, so a
        // day of 32 moves into the next month.
        int year = Integer.parseInt(datePart[0]) - 1900;
        int month = Integer.parseInt(datePart[1]) - 1;
        int day = Integer.parseInt(datePart[2]);
        int hours = Integer.parseInt(datePart[3]);
        int minutes = Integer.parseInt(datePart[4]);
        int seconds = Integer.parseInt(datePart[5]);
        // The Date is built and formatted in the same default time zone, so the example comes back
        // as 20041004_163518 with no shift. The millisecond long is accepted by format as a
        // Number.
        return simpleDateFormat.format(new Date(year, month, day, hours, minutes, seconds).getTime());
    }

    /**
     * Extract date as string from image EXIF metadata for photo or video.
     *
     * @param mediaFile media we want to extract date from
     * @return photo datetime or null if not available
     */
    public static String getDateFromExif(File mediaFile) {
        try {
            // Returns null when the file cannot be read or has no DateTime tag, or a blank or
            // incomplete one.
            final ExifInterface exifInterface = new ExifInterface(mediaFile.getAbsolutePath());
            final String dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
            if (dateTime != null) {
                // A tag that is present but malformed ends in the catch below through the parser's
                // exceptions.
                return getDateAsResourceTimestamp(dateTime);
            }
        } catch (IOException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }

        return null;
    }

}
