package fr.galvirio.flegtWatch.app.service;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds timestamped image and video paths under external storage, checks and requests the capture
 * permissions, and resolves names, paths and MIME types of media URIs.
 */
public class CameraService {
    public static final String IMG_PREFIX = "IMG_";
    public static final String VID_PREFIX = "VID_";

    public static final String IMG_EXT = "jpg";
    public static final String VID_EXT = "mp4";

    private static final boolean debug = false;

    private static final String directoryPhotoName = "FLEGTWatch" + File.separator + "FLEGTWatch images";
    private static final String directoryVideoName = "FLEGTWatch" + File.separator + "FLEGTWatch videos";

    public static final String resourceNameTimestampPattern = "yyyyMMdd_HHmmss";

    /**
     * Distinct request codes let the result callbacks tell camera, gallery and video results
     * apart.
     */
    public static final int REQUEST_CAMERA = 1;
    public final static int RESULT_FROM_GALLERY = 2;
    public final static int REQUEST_VIDEO = 3;

    private final String[] permissions;
    private final String imageCapture = MediaStore.ACTION_IMAGE_CAPTURE;
    private final String videoCapture = MediaStore.ACTION_VIDEO_CAPTURE;

    private Activity activity;
    private Context context;

    public CameraService(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        // READ_EXTERNAL_STORAGE exists as a permission from API 16 (JELLY_BEAN).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            this.permissions = new String [] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        }
        else {
            this.permissions = new String [] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
        }
    }

    /**
     * Check permissions for Camera, Audio recording and Storage (read, write).
     * @return (True) permissions granted or (False) not granted.
     */
    public boolean checkPermission() {
        // Before API 23 (M), permissions are granted at install.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int cameraResult = ContextCompat.checkSelfPermission(this.context, Manifest.permission.CAMERA);
        int microphoneResult = ContextCompat.checkSelfPermission(this.context, Manifest.permission.RECORD_AUDIO);
        int writeExternalStorageResult = ContextCompat.checkSelfPermission(this.context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readExternalStorageResult = ContextCompat.checkSelfPermission(this.context, Manifest.permission.READ_EXTERNAL_STORAGE);

        return cameraResult == PackageManager.PERMISSION_GRANTED &&
                microphoneResult == PackageManager.PERMISSION_GRANTED &&
                writeExternalStorageResult == PackageManager.PERMISSION_GRANTED &&
                readExternalStorageResult == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission() {
        // The result comes back with REQUEST_CAMERA for the whole set of permissions.
        ActivityCompat.requestPermissions(this.activity, permissions, REQUEST_CAMERA);
    }

    /**
     * Method to call when using the camera (CAMERA INTENT)
     * @return File object created are return to caller
     * @throws IOException
     */
    public File createImageFile() throws IOException {
        // Create an image file
        String timeStamp = new SimpleDateFormat(resourceNameTimestampPattern).format(new Date());
        // Names have one-second resolution, as in IMG_yyyyMMdd_HHmmss.jpg. Only the directory is
        // created here, not the file.
        String imageFileName = IMG_PREFIX + timeStamp;

        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + directoryPhotoName);

        if (!storageDir.exists())
            storageDir.mkdirs();

        return new File(storageDir + File.separator + imageFileName + "." + IMG_EXT);
    }

    /**
     * Create a video file
     * @return File
     * @throws IOException
     */
    public File createVideoFile() throws IOException {
        // Same naming as images, with the VID_ prefix and the .mp4 extension.
        String timeStamp = new SimpleDateFormat(resourceNameTimestampPattern).format(new Date());
        String videoFileName = VID_PREFIX + timeStamp;

        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + directoryVideoName);

        if (!storageDir.exists())
            storageDir.mkdirs();

        return new File(storageDir + File.separator + videoFileName + "." +VID_EXT);
    }

    /**
     * Get the mime type of the resource give from the uri.
     * @param uri for a file
     * @return The mime type string.
     */
    public String getMimeType(Uri uri) {
        String extension = null, type = null;

        // Only the last path segment is used. "photo.jpg" gives "jpg" and then "image/jpeg", while
        // a segment with no extension, such as a numeric id, falls back to text/plain.
        extension = uri.getLastPathSegment();

        if (extension != null)
            extension = MimeTypeMap.getFileExtensionFromUrl(extension);

        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // Default MIME type
        if (type == null)
            type = "text/plain";

        return type;
    }

    /**
     * Get the name of the resource.
     * @param activity
     * @param uri of a resource
     * @return The name of resource or null.
     */
    public String getName(Activity activity, Uri uri) {
        String name = null;

        if (activity != null && uri != null) {
            // Returns the TITLE column of the first row. It returns null when the column is
            // absent, the query gives no cursor or no row, or either argument is null.
            Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                int indexName = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);

                if (indexName == -1 || !cursor.moveToFirst()) {
                    cursor.close();
                    return null;
                }

                name = cursor.getString(indexName);

                cursor.close();
            }
        }

        return name;
    }

    /**
     * Return the absolute path of the resource.
     * @param resolver
     * @param uri the uri of the resource
     * @return The absolute path as a String.
     */
    public static String getPath(ContentResolver resolver, Uri uri) {
        String path = null;

        // Reads the DATA column of the first row. The result stays null when the query gives no
        // cursor or no row, or that column isn't found.
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor == null)
            return null;

        int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);

        if (index >= 0 && cursor.moveToFirst())
            path = cursor.getString(index);

        cursor.close();

        return path;
    }

    public long getResourceId(Uri imageUri) throws IOException {
        // Expects the id as the last segment, so a URI ending in "/42" gives 42. A non-numeric
        // segment makes parseLong throw NumberFormatException.
        String id = imageUri.getLastPathSegment();

        if (id == null)
            throw new IOException("The Uri does not contain the resource id");

        return Long.parseLong(id);
    }

    public static String getImgDirectoryName() {
        return directoryPhotoName;
    }

    public static String getVidDirectoryName() {
        return directoryVideoName;
    }

    public void galleryAddPic(File theFile, MediaScannerConnection.OnScanCompletedListener mscListener) {
        // A null MIME type array lets the scanner infer the type from the file extension.
        MediaScannerConnection.scanFile(this.activity, new String[] {theFile.toString()}, null, mscListener);
    }


    public static void addToGallery(Activity activity, File theFile, MediaScannerConnection.OnScanCompletedListener mscListener) {
        MediaScannerConnection.scanFile(activity, new String[] {theFile.toString()}, null, mscListener);
    }

    public static void removeFromGallery(Activity activity, File file) {
        // Once the scan returns the media store URI, the entry is removed and the file deleted in
        // a later callback. With no URI or path, nothing is removed.
        MediaScannerConnection.scanFile(activity, new String[]{file.toString()}, null, (path, uri) -> {
            if ( uri != null && path != null ) {
                ContentResolver contentResolver = activity.getContentResolver();

                if (contentResolver != null) {
                    contentResolver.delete(uri, null, null);

                    File f = new File(path);
                    f.delete();
                }
            }
        });
    }

    public String getImageCapture() {
        return imageCapture;
    }

    public String getVideoCapture() {
        return videoCapture;
    }

    public int getRequestCamera() {
        return REQUEST_CAMERA;
    }

    public int getRequestVideo() {
        return REQUEST_VIDEO;
    }
}
