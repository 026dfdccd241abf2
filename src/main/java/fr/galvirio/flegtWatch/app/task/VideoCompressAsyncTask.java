/*
 * Compresses a video on an AsyncTask worker thread, taking the source path in paths[0] and the
 * output location in paths[1]. It reads the bitrate, width and height and scales each to 80%,
 * compresses with SiliCompressor, then renames the result by replacing its first "VIDEO_" with
 * "VID_". The returned path reaches onPostExecute, which shows a toast and notifies observers of
 * success, or of failure when it is null. Any exception cancels the task, so onCancelled reports
 * the failure instead. Every toast dereferences the weakly held context.
 */
package fr.galvirio.flegtWatch.app.task;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.iceteck.silicompressorr.SiliCompressor;

import fr.galvirio.flegtWatch.app.R;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Background task to compress a video
 */
public class VideoCompressAsyncTask extends AsyncTask<String, String, String> {

    private final WeakReference<Context> mContext;
    private List<CompressTaskListener> observers = new ArrayList<>();
    /**
     * Scale applied to bitrate, width and height, in percent.
     */
    private final static int percentage = 80;

    public VideoCompressAsyncTask(Context context) {
        mContext = new WeakReference<>(context);
    }

    public void addObserver(CompressTaskListener taskListener) {
        this.observers.add(taskListener);
    }

    public void removeObserver(CompressTaskListener taskListener) {
        this.observers.remove(taskListener);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Runs on the UI thread before doInBackground starts.
        Toast.makeText(mContext.get(), mContext.get().getString(R.string.compress_vid_ongoing), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected String doInBackground(String... paths) {
        String filePath = null;
        // A dimension or bitrate missing from the metadata stays 0 and is passed to compressVideo
        // as 0.
        int bitrate = 0, w = 0, h = 0;

        try {
            String mFile = paths[0];
            String mFileCompressed = paths[1];

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String mBitrate, mw, mh;
            try {
                retriever.setDataSource(mContext.get(), Uri.fromFile(new File(mFile)));
                mBitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                mw = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                mh = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            } finally {
                // Released in finally, so the retriever is freed even when setDataSource or
                // extraction throws.
                retriever.release();
            }


            // The bitrate is multiplied as a long before dividing, so large values do not
            // overflow; integer division truncates: 1920x1080 at 10,000,000 bps gives 1536x864 at
            // 8,000,000 bps, and a width of 1366 gives 1092.
            if (mBitrate != null) bitrate = (int) (Long.parseLong(mBitrate) * percentage / 100);
            if (mw != null) w = Integer.parseInt(mw) * percentage / 100;
            if (mh != null) h = Integer.parseInt(mh) * percentage / 100;

            filePath = SiliCompressor.with(mContext.get()).compressVideo(mFile, mFileCompressed, w, h, bitrate);

        } catch (Exception e) {
            // Once cancelled, AsyncTask calls onCancelled instead of onPostExecute, even though
            // this method still runs on and returns filePath.
            cancel(true);
        }

        if (filePath != null) {
            File from = new File(filePath);
            String searchStr = "VIDEO_";
            String replaceStr = "VID_";
            // replaceFirst matches the first "VIDEO_" anywhere in the full path: "/x/VIDEO_20.mp4"
            // becomes "/x/VID_20.mp4".
            String newRelativePath = filePath.replaceFirst(searchStr, replaceStr);
            File to = new File(newRelativePath);
            if (from.renameTo(to)) {
                // When the rename fails, filePath keeps the old name, so observers still receive
                // the file under its original name.
                filePath = newRelativePath;
            } else {
                // Toasts must be shown from the main thread
                new Handler(Looper.getMainLooper()).post(() ->
                        Toast.makeText(mContext.get(), mContext.get().getString(R.string.cannot_rename_vid), Toast.LENGTH_SHORT).show());
            }

        }

        return filePath;
    }

    /**
     * Called when task has cancelled
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Runs on the UI thread after a cancel, so observers hear of the failure there, together
        // with the toast.
        for(CompressTaskListener observer : this.observers) {
            observer.compressionFailed();
        }
        Toast.makeText(mContext.get(), mContext.get().getString(R.string.error_compress_vid), Toast.LENGTH_SHORT).show();
    }

    /**
     * Called once the background processing has completed.
     * @param compressedVideo Compressed video is null if an error occurred
     */
    @Override
    protected void onPostExecute(String compressedVideo) {
        super.onPostExecute(compressedVideo);

        // null here means SiliCompressor returned no path.
        if (compressedVideo != null) {
            Toast.makeText(mContext.get(), mContext.get().getString(R.string.success_compress_vid), Toast.LENGTH_SHORT).show();

            // A copy is iterated, so an observer can remove itself from within compressionSuccess.
            for(CompressTaskListener observer : new ArrayList<>(this.observers)) {
                observer.compressionSuccess(new File(compressedVideo));
            }
        } else {
            for(CompressTaskListener observer : this.observers) {
                observer.compressionFailed();
            }
        }
    }
}
