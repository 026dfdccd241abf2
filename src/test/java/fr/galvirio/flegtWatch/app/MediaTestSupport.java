/*
 * Plays the device's side of the app's media features under Robolectric; setUpDevice has to run at
 * the start of each test before the other helpers. It grants permissions, maps file extensions to
 * MIME types, registers fake camera, gallery and viewer activities, turns GPS on, empties the
 * static scan queue and media-store rows, and registers DeviceMediaStore under the media
 * authority. Scans the app asks for wait in DeviceMediaScanner.pending until completeScans turns
 * each existing file into a store row and calls back with its uri. answerCapture writes the bytes
 * where the camera intent asked, and the remaining helpers build screens and test images.
 */
package fr.galvirio.flegtWatch.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.media.ExifInterface;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.MimeTypeMap;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import fr.galvirio.flegtWatch.app.view.activity.CreateObservationActivity;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.fragment.MyObservationsFragment;

/**
 * The device's part in the media jobs: permissions, the MIME table, camera/gallery/viewer apps,
 * the GPS fix, the camera writing its picture and the media scanner answering with a media-store uri.
 */
public final class MediaTestSupport {

    /** Media scanner of the device: scans are queued and completed by {@link #completeScans()}. */
    @Implements(MediaScannerConnection.class)
    public static class DeviceMediaScanner {
        /**
         * Each entry holds only the first path and the callback; any further paths and the MIME
         * types are dropped.
         */
        static final List<Object[]> pending = new ArrayList<>();
        /**
         * Last number given to a media-store uri, shared by every kind: the first add gives 101.
         * setUpDevice does not reset it, so numbers keep rising from one test to the next.
         */
        static int lastId = 100;

        /**
         * Replaces the static scanFile, so no real scan runs and the callback waits for
         * completeScans.
         */
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener callback) {
            pending.add(new Object[] {paths[0], callback});
        }
    }

    /** The device's media store: rows of media files, as the scanner and the gallery know them. */
    public static class DeviceMediaStore extends ContentProvider {
        /**
         * Maps each uri to its file path; LinkedHashMap keeps insertion order, so query returns
         * rows in the order they were added.
         */
        static final Map<Uri, String> rows = new LinkedHashMap<>();

        /** Adds a row for the file to the collection ("images", "video", "audio") and gives its uri. */
        public static Uri add(String kind, String path) {
            // A path that is already stored gives back its existing uri, so scanning the same file
            // twice yields one row and uses no new number.
            for (Map.Entry<Uri, String> row : rows.entrySet()) {
                if (row.getValue().equals(path)) {
                    return row.getKey();
                }
            }
            Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + ++DeviceMediaScanner.lastId);
            rows.put(uri, path);
            return uri;
        }

        public static boolean has(String path) {
            return rows.containsValue(path);
        }

        /**
         * Gives null for a uri that has no row.
         */
        public static String path(Uri uri) {
            return rows.get(uri);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
            for (Map.Entry<Uri, String> row : rows.entrySet()) {
                boolean inCollection = row.getKey().toString().startsWith(uri.toString() + "/");
                if (row.getKey().equals(uri) || inCollection && args != null && args[0].equals(row.getValue())) {
                    // _ID comes from the uri's last segment, 101 in the example above.
                    cursor.addRow(new Object[] {Long.parseLong(row.getKey().getLastPathSegment()), row.getValue()});
                }
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return add(uri.getPathSegments().get(1), values.getAsString(MediaStore.MediaColumns.DATA));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Deletes only by exact uri, ignoring the selection, and reports 1 or 0 rows removed.
            return rows.remove(uri) != null ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Grants the permissions, knows the media types, installs camera, gallery and viewer apps, GPS on. */
    public static void setUpDevice() throws Exception {
        // FileProvider keeps the roots it resolved in a static cache: each test has its own storage
        java.lang.reflect.Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = AppTestCase.app();
        // Granting these up front makes the app's permission checks for camera, audio, storage and
        // location succeed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MimeTypeMap mimes = MimeTypeMap.getSingleton();
        // These three mappings let the app's lookups by file extension resolve jpg, mp4 and 3gp
        // files.
        shadowOf(mimes).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        shadowOf(mimes).addExtensionMimeTypeMapping("mp4", "video/mp4");
        shadowOf(mimes).addExtensionMimeTypeMapping("3gp", "audio/3gpp");
        // Each install registers an activity that handles the action, so the app's intents to
        // capture, pick or view resolve to a handler.
        install("camera", MediaStore.ACTION_IMAGE_CAPTURE);
        install("camcorder", MediaStore.ACTION_VIDEO_CAPTURE);
        install("gallery", Intent.ACTION_PICK, "image/*", "video/*");
        install("viewer", Intent.ACTION_VIEW, "image/*", "video/*", "audio/*");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both holders are static and outlive a test, so they are emptied here before the provider
        // is registered.
        DeviceMediaScanner.pending.clear();
        DeviceMediaStore.rows.clear();
        // The authority "media" is the one MediaStore uris use, so the app's ContentResolver calls
        // on them reach DeviceMediaStore.
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // Every source a MediaPlayer opens reports a duration of 1500 ms and prepares with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    private static void install(String name, String action, String... types) throws IntentFilter.MalformedMimeTypeException {
        ShadowPackageManager pm = shadowOf(AppTestCase.app().getPackageManager());
        // Registered under the package device.<name>; addActivityIfNotPresent leaves an existing
        // component as it is when setUpDevice runs again.
        ComponentName component = new ComponentName("device." + name, "device." + name + ".Main");
        pm.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents sent with startActivity only resolve to filters that carry
        // CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String type : types) {
            filter.addDataType(type);
        }
        pm.addIntentFilterForActivity(component, filter);
    }

    /** The GPS gives a fix to whoever is waiting for one. */
    public static void gpsFix(double longitude, double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        // The fix is stamped with the current time.
        location.setTime(System.currentTimeMillis());
        // Delivers the fix to the registered listeners; idle then runs whatever they posted to the
        // main looper.
        shadowOf((LocationManager) AppTestCase.app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        AppTestCase.idle();
    }

    /** The media scanner answers every pending scan with a new media-store uri (and any scan that answer starts). */
    public static void completeScans() {
        // A callback can start another scan, which the next round answers; after five rounds any
        // scans still queued stay pending.
        for (int round = 0; round < 5 && !DeviceMediaScanner.pending.isEmpty(); round++) {
            // A copy is iterated because callbacks can add to pending while it runs.
            List<Object[]> scans = new ArrayList<>(DeviceMediaScanner.pending);
            DeviceMediaScanner.pending.clear();
            for (Object[] scan : scans) {
                String path = (String) scan[0];
                // The kind comes from the extension: .mp4 is video, .3gp audio, and any other file
                // images.
                String kind = path.endsWith(".mp4") ? "video" : path.endsWith(".3gp") ? "audio" : "images";
                // A path with no file on disk gets no row, and its callback receives a null uri.
                Uri uri = new File(path).exists() ? DeviceMediaStore.add(kind, path) : null;
                if (scan[1] != null) {
                    ((MediaScannerConnection.OnScanCompletedListener) scan[1]).onScanCompleted(path, uri);
                }
            }
            AppTestCase.idle();
        }
    }

    /** Answers the camera intent the activity started last: writes a picture or video where it was asked. */
    public static Intent answerCapture(Activity activity, int requestCode, byte[] content) throws IOException {
        // Takes the oldest intent started for a result that has not been taken yet, so each call
        // consumes one and fails when the request code differs.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Assert.assertEquals(requestCode, started.requestCode);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri is opened through the activity's ContentResolver, so the bytes land in
        // the file that uri names.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            out.write(content);
        }
        return started.intent;
    }

    /** From the launcher: the drawer's My observations, shown in the main container. */
    public static MyObservationsFragment myObservations(MainActivity main) {
        NavigationView drawer = main.findViewById(R.id.nav_view);
        // Calls the drawer's selection handler directly instead of tapping the drawer.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_my_observations));
        AppTestCase.idle();
        // The cast throws if main_container holds another fragment.
        return (MyObservationsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    /** My observations' FAB and the creation screen it starts. */
    public static ActivityController<CreateObservationActivity> createFromMyObservations() {
        MainActivity main = AppTestCase.startMain();
        myObservations(main).getView().findViewById(R.id.fab_add_obs).performClick();
        return Robolectric.buildActivity(CreateObservationActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /** The first row of My observations, laid out. */
    public static View firstRow(MyObservationsFragment list) {
        AppTestCase.idle();
        RecyclerView rows = list.getView().findViewById(R.id.obs_list);
        // Without an explicit measure and layout the RecyclerView has no children; a fixed 1000 by
        // 2000 box lets rows be laid out, and getChildAt gives null when the list is empty.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        return rows.getChildAt(0);
    }

    /** A small real JPEG, with EXIF date and location when given. */
    public static byte[] jpeg(String exifDate, double latitude, double longitude) throws IOException {
        File file = File.createTempFile("photo", ".jpg");
        writeJpeg(file, exifDate, latitude, longitude);
        return Files.readAllBytes(file.toPath());
    }

    public static void writeJpeg(File file, String exifDate, double latitude, double longitude) throws IOException {
        // The gradient keeps the picture from being uniform: at x 40, y 20 the colour is red 24,
        // green 4, blue 32.
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 320; x++) {
            for (int y = 0; y < 240; y++) {
                bitmap.setPixel(x, y, Color.rgb(x * 7 % 256, y * 13 % 256, (x * y) % 256));
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // EXIF is added after compress, since the bitmap is written without it; with a date,
        // latitude and longitude are written as well, whatever their values.
        if (exifDate != null) {
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_DATETIME, exifDate);
            exif.setLatLong(latitude, longitude);
            exif.saveAttributes();
        }
    }

    /** A tiny MP4 (an ftyp box and an empty mdat box). */
    public static byte[] mp4() {
        return new byte[] {0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm',
                0, 0, 0, 8, 'm', 'd', 'a', 't'};
    }
}
