/*
 * Static helpers shared across the app: date formatting and parsing with patterns read from the
 * context, coordinate formatting, conversion between LonLat lists and JSON arrays of [lon, lat]
 * pairs, a connectivity check, file-size formatting, and file copy and move. The methods keep no
 * state, and each date helper builds its own SimpleDateFormat per call, so no formatter is shared
 * between threads.
 */
package fr.galvirio.flegtWatch.app.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.format.Formatter;

import fr.galvirio.flegtWatch.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Tools {

    /**
     * Formats epoch milliseconds with the pattern string returned by getString, in the default
     * time zone and locale.
     */
    public static String getDateAsString (Context context, long lDate)
    {
        String sFormatDate = context.getString (R.string.date_time_pattern);
        SimpleDateFormat dateFormat = new SimpleDateFormat (sFormatDate);
        return dateFormat.format( lDate );
    }

    /**
     * Expects text like yyyy:MM:dd HH:mm:ss, split on colons and the space into six numeric
     * fields; the deprecated Date constructor wants the year minus 1900 and a zero-based month, so
     * a month field of 3 becomes 2. The date is read in the local time zone; fewer than six fields
     * throws ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
     */
    public static String getDateAsString (Context context, String sDate)
    {
        //yyyy:MM:dd HH:mm:ss
        String sTemp[] = sDate.split (":| ");
        Long lDate;
        String sFormatDate = context.getString (R.string.date_time_pattern);
        SimpleDateFormat dateFormat = new SimpleDateFormat (sFormatDate);
        Date date = new Date( Integer.parseInt (sTemp[0])-1900, Integer.parseInt (sTemp[1])-1, Integer.parseInt (sTemp[2]), Integer.parseInt (sTemp[3]), Integer.parseInt (sTemp[4]), Integer.parseInt (sTemp[5]));
        lDate=date.getTime ();
        return dateFormat.format( lDate );
    }

    public static String getShortDateAsString (Context context, long lDate)
    {
        String sFormatDate = context.getString (R.string.short_date_time_pattern);
        SimpleDateFormat dateFormat = new SimpleDateFormat (sFormatDate);
        return dateFormat.format( lDate );
    }

    public static String formatDate (long lDate, String sFormat)
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat (sFormat);
        return dateFormat.format( lDate );
    }

    /**
     * Parses with the same pattern as getDateAsString; on a parse failure it returns 0, which
     * callers cannot tell apart from the epoch itself.
     */
    public static long getDateAsLong (Context context, String sDate)
    {
        String sFormatDate = context.getString (R.string.date_time_pattern);
        SimpleDateFormat sdf = new SimpleDateFormat (sFormatDate);

        try
        {
            Date date = sdf.parse (sDate);
            return date.getTime ();
        }
        catch (ParseException ignored)
        {
        }

        return 0L;
    }

    /**
     * At exactly (0, 0) returns "0.0 ; 0.0"; otherwise six decimals in the default locale with a
     * trailing space, so (1.5, -2.25) gives "1.500000 ; -2.250000 ".
     */
    public static String getFormattedLocation (double dLon, double dLat)
    {
        if ((dLon == 0) && (dLat == 0))
        {
            return dLon + " ; " + dLat;
        }
        return String.format ("%.6f%s%.6f ", dLon, " ; ", dLat);
    }

    /**
     * Reads a JSON array of [lon, lat] arrays, so [[1,2],[3,4]] gives two points; extra values in
     * a pair are ignored, and any malformed input returns null rather than an empty list.
     */
    public static List<LonLat> parsePolygon (String sPolygonJSON)
    {
        try
        {
            List<LonLat> listPointProfile = new ArrayList<> ();
            JSONArray polygonJSON = new JSONArray (sPolygonJSON);
            for (int iPoint = 0; iPoint < polygonJSON.length (); iPoint++)
            {
                JSONArray pointsJSON = polygonJSON.getJSONArray (iPoint);
                double dLongitude = pointsJSON.getDouble (0);
                double dLatitude = pointsJSON.getDouble (1);

                listPointProfile.add (new LonLat (dLongitude, dLatitude));
            }
            return listPointProfile;
        }
        catch (JSONException e)
        {
            return null;
        }
    }

    /**
     * Inverse of parsePolygon; a null list gives "[]", and JSONArray.put throws JSONException for
     * NaN or infinite coordinates.
     */
    public static String stringifyPolygon (List<LonLat> polygon) throws JSONException
    {
        JSONArray cCoordinatesJSON = new JSONArray ();

        if (null != polygon)
        {
            for (final LonLat cPoint : polygon)
            {
                final JSONArray cPointJSON = new JSONArray ();
                cPointJSON.put (cPoint.getLongitude ());
                cPointJSON.put (cPoint.getLatitude ());
                cCoordinatesJSON.put (cPointJSON);
            }
        }

        return cCoordinatesJSON.toString ();
    }

    /**
     * Checks only Wi-Fi and mobile networks, Wi-Fi first; other network types count as not
     * connected.
     */
    public static boolean isInternetConnected (Context context)
    {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiNetwork = cm.getNetworkInfo (ConnectivityManager.TYPE_WIFI);
        final NetworkInfo mobileNetwork = cm.getNetworkInfo (ConnectivityManager.TYPE_MOBILE);

        if (wifiNetwork != null && wifiNetwork.isConnected ())
        {
            return true;
        }

        return mobileNetwork != null && mobileNetwork.isConnected ();
    }

    public static String stringifyVolume (Context ctx, long lVolume)
    {
        return Formatter.formatFileSize (ctx, lVolume);
    }

    /**
     * Each inner list supplies longitude at index 0 and latitude at index 1; a shorter list
     * throws, and a null Double throws on unboxing.
     */
    public static List<LonLat> convertListDoubleToLonLat (final List<List<Double>> listListDouble)
    {
        final List<LonLat> listLonLat = new ArrayList<> ();

        for (final List<Double> listDouble : listListDouble)
        {
            listLonLat.add (new LonLat (listDouble.get (0), listDouble.get (1)));
        }

        return listLonLat;
    }

    /**
     * A missing source returns without creating the destination; otherwise FileOutputStream
     * truncates the destination, which is filled from position 0 with source.size() bytes, and
     * both channels are closed in finally even if the transfer throws.
     */
    public static void copyFile (File sourceFile, File destFile) throws IOException
    {
        if (!sourceFile.exists ())
        {
            return;
        }

        FileChannel source = null;
        FileChannel destination = null;
        try
        {
            source = new FileInputStream (sourceFile).getChannel ();
            destination = new FileOutputStream (destFile).getChannel ();
            if (destination != null && source != null)
            {
                destination.transferFrom (source, 0, source.size ());
            }
        }
        finally
        {
            if (source != null)
            {
                source.close ();
            }
            if (destination != null)
            {
                destination.close ();
            }
        }
    }

    /**
     * Moves by copying to the new path and then deleting the source; the delete result is ignored,
     * and a missing source still returns true because copyFile does nothing in that case.
     */
    public static boolean renameFile (File fFileAsset, String sDirOnDevice)
    {
        if ((null == fFileAsset) || (null == sDirOnDevice))
        {
            return false;
        }

        try
        {
            File fNewFile = new File (sDirOnDevice);
            copyFile(fFileAsset, fNewFile);
            fFileAsset.delete ();
        }
        catch (IOException e)
        {
            e.printStackTrace ();
            return false;
        }

        return true;
    }

}
