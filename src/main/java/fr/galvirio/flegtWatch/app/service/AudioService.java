/*
 * Records microphone audio to a timestamped 3GP file under external storage and plays it back for
 * a RecordAudioActivity. startRecording creates the file and its content URI, then records through
 * a file descriptor opened on that URI; playback, duration and deletion all rely on the file and
 * URI it set. Playback uses one MediaPlayer at a time, which is released when it completes, is
 * stopped, or after a duration query, and the activity is told when playback ends.
 */
package fr.galvirio.flegtWatch.app.service;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import fr.galvirio.flegtWatch.app.view.activity.RecordAudioActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AudioService {
    private static final String AUD_PREFIX = "AUD_";
    /**
     * Relative to the external storage root; a nested folder created on demand.
     */
    private static final String directoryAudioName = "FLEGTWatch" + File.separator + "FLEGTWatch audio";

    /**
     * Passed to requestPermissions, and returned to the activity's permission result callback.
     */
    public static final int REQUEST_AUDIO = 0x102;
    public static final String audioUriSharedName = "audioUri";
    public static final String audioFileSharedName = "audioFile";

    private final String[] permissions = {Manifest.permission.RECORD_AUDIO};

    private MediaRecorder audioRecorder;

    /**
     * Null until the first startRecording; each recording replaces both file and URI.
     */
    private File audioFile;
    private Uri audioUri;

    private MediaPlayer mediaPlayer;

    private RecordAudioActivity activity;
    private Context context;

    public AudioService(RecordAudioActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    private void createAudioFile() throws IOException {
        // The name is AUD_ plus the time to the second, then .3gp.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = AUD_PREFIX + timeStamp;

        File storageDir = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + directoryAudioName);

        if (!storageDir.exists())
            storageDir.mkdirs();

        audioFile = new File(storageDir + File.separator + fileName + ".3gp");
        // FileProvider.getUriForFile throws IllegalArgumentException when the file lies outside
        // the paths configured for that authority.
        audioUri = FileProvider.getUriForFile(context, "fr.galvirio.flegtwatch.app.fileprovider", audioFile);
    }

    /**
     * Creates the player when there is none, then prepares synchronously, so duration is readable
     * right after.
     */
    private void initMediaPlayer() throws IOException {
        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();

        mediaPlayer.setDataSource(context, audioUri);
        mediaPlayer.prepare();
    }

    /**
     * Stops only when playing, then resets and releases; clearing the field makes the next use
     * create a new player.
     */
    private void freeMediaPlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();

            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_AUDIO);
    }

    /**
     * Before Android M, permissions are granted at install time, so no runtime check is made.
     */
    public boolean checkPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        int result = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);

        return result == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * MediaRecorder needs source, then output format, then encoder, then output file, and prepare
     * before start; changing this order makes it throw IllegalStateException.
     */
    public void startRecording() throws IOException {
        audioRecorder = new MediaRecorder();

        audioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        audioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        audioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        createAudioFile();

        // Opened read-write through the content resolver, so the recorder writes to the file
        // behind audioUri.
        ParcelFileDescriptor targetFd = activity.getContentResolver().openFileDescriptor(audioUri, "rw");
        audioRecorder.setOutputFile(targetFd.getFileDescriptor());

        audioRecorder.prepare();
        audioRecorder.start();
    }

    /**
     * The null check makes a second call do nothing, as the recorder is released and cleared.
     */
    public void stopRecording() {
        if (audioRecorder != null) {
            audioRecorder.stop();
            audioRecorder.release();
            audioRecorder = null;
        }
    }

    public void startPlayingRecord() {
        // Starts only when nothing is playing; a call during playback does nothing.
        if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
            try {
                initMediaPlayer();

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // The activity is told first, then the player is released.
                        activity.stopPlaying();
                        freeMediaPlayer();
                    }
                });

                mediaPlayer.start();
            } catch (IOException e) {
                // Failures are only printed; the caller gets no error and nothing plays.
                e.printStackTrace();
            }
        }
    }

    public void stopPlayingRecord() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            freeMediaPlayer();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Returns milliseconds, or 0 if the player can't be prepared. The player is freed afterwards,
     * so calling this during playback stops it.
     */
    public int getRecordDuration() {
        int duration = 0;

        if (mediaPlayer == null) {
            try {
                initMediaPlayer();
                duration = mediaPlayer.getDuration();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else
             duration = mediaPlayer.getDuration();

       freeMediaPlayer();

        return duration;
    }

    /**
     * Scans the file so the media store gives it a URI, then deletes that entry and the file;
     * without a URI nothing is deleted, and without a recording nothing is scanned.
     */
    public void deleteRecord() {
        if (audioFile != null) {
            MediaScannerConnection.scanFile(activity, new String[]{audioFile.toString()}, new String[]{getMimeType()}, (path, uri) -> {
                if (uri != null) {
                    activity.getContentResolver().delete(uri, null, null);
                    new File(path).delete();
                }
            });
        }
    }

    public Uri getAudioUri() {
        return audioUri;
    }

    public File getAudioFile() {
        return audioFile;
    }

    /**
     * Matches the THREE_GPP format the recorder writes.
     */
    public static String getMimeType() {
        return "audio/3gpp";
    }
}
