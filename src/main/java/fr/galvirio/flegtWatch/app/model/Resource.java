/*
 * Describes a media item attached to an observation: its Uri, its MediaStore id and its MIME type,
 * plus a thumbnail Bitmap built on demand. getThumbnail asks MediaStore for a small preview chosen
 * by MIME type. getFile turns the Uri into a File, first copying a content Uri into the camera
 * image directory. Only the Uri, id and type go into a Parcel, so the thumbnail stays null after
 * unparcelling until getThumbnail runs.
 */
package fr.galvirio.flegtWatch.app.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import fr.galvirio.flegtWatch.app.service.CameraService;
import fr.galvirio.flegtWatch.app.utils.io.IOTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Resource implements Parcelable{

    private Uri uri;
    private final String mimeType;
    private final long origId;
    /**
     * Cached preview, null until computeThumbnail finds an image or video type.
     */
    private Bitmap thumbnail;

    private Resource(Uri uri, long origId, String mimeType, Bitmap thumbnail){
        this.uri = uri;
        this.origId = origId;
        this.mimeType = mimeType;
        this.thumbnail = thumbnail;
    }

    /**
     * Shallow copy: the new object refers to the same Uri and Bitmap.
     */
    public Resource copy() {
        return new Resource(this.uri, this.origId, this.mimeType, this.thumbnail);
    }

    public Resource() {
        this.uri = null;
        this.mimeType = "text/plain";
        this.origId = 0L; //Metada._ID in MediaStore Db;
        this.thumbnail = null;
    }

    public Resource(Uri uri, long origId, String mimeType) {
        this.uri = uri;
        this.origId = origId; //Metada._ID in MediaStore Db
        this.mimeType = mimeType;
        this.thumbnail = null;
    }

    protected Resource(Parcel in) {
        this.uri = in.readParcelable(Uri.class.getClassLoader());
        this.origId = in.readLong();
        this.mimeType = in.readString();
    }

    public void computeThumbnail(ContentResolver cxt) {
        //get thumbnail preview of the original video or image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Asks the decoder for half the width and half the height, a quarter of the pixels.
        options.inSampleSize = 2;

        // Matches by substring, so image/jpeg takes the image branch. Video is tested first, and
        // audio or text types leave the thumbnail unchanged.
        if(this.mimeType.contains(ResourceType.VIDEO.getMimeType())) {
            this.thumbnail = MediaStore.Video.Thumbnails.getThumbnail(cxt, this.origId, MediaStore.Video.Thumbnails.MINI_KIND, options);;
        }
        else if(this.mimeType.contains(ResourceType.IMAGE.getMimeType())){
            this.thumbnail = MediaStore.Images.Thumbnails.getThumbnail(cxt, this.origId, MediaStore.Images.Thumbnails.MINI_KIND, options);
        }
    }

    /**
     * Returns null without touching the cache when there is no Uri; otherwise it queries
     * MediaStore again on every call.
     */
    public Bitmap getThumbnail(ContentResolver cxt) {
        if(this.uri == null) return null;
        computeThumbnail(cxt);

        return this.thumbnail;
    }

    public Uri getPath() {
        return this.uri;
    }

    /**
     * A content Uri's stream is copied into external storage under the camera image directory,
     * named after the Uri's last path segment, and overwrites any file with that name. A file Uri
     * maps straight to its path without copying, and a null Uri or any other scheme gives null.
     * Read or write errors propagate as IOException after both streams are closed.
     */
    public File getFile(ContentResolver contentResolver) throws IOException {
        File file;
        if (this.uri != null) {
            if ("content".equals(this.uri.getScheme())) {

                String filePath = Environment.getExternalStorageDirectory().getPath() + File.separator
                        + CameraService.getImgDirectoryName() + File.separator + this.uri.getLastPathSegment();

                file = new File(filePath);

                try (InputStream inputStream = contentResolver.openInputStream(this.uri);
                     FileOutputStream outputStream = new FileOutputStream(file)) {
                    IOTools.copy(inputStream,outputStream);
                }
                return file;
            }
            if ("file".equals(this.uri.getScheme())) {
                return new File(this.uri.getPath());
            }
        }
        return null;
    }

    public long getOrigId() {
        return origId;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public void setPath(Uri res) {
        this.uri = res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeLong(origId);
        dest.writeString(mimeType);
    }

    public static final Creator<Resource> CREATOR = new Creator<Resource>() {
        @Override
        public Resource createFromParcel(Parcel in) {
            return new Resource(in);
        }

        @Override
        public Resource[] newArray(int size) {
            return new Resource[size];
        }
    };

    public enum ResourceType {
        IMAGE("image"),
        VIDEO("video"),
        AUDIO("audio"),
        TEXT("text");

        private String mimeType;

        ResourceType(String mimeType) { this.mimeType = mimeType; }

        public String getMimeType () { return this.mimeType;}
    }
}
