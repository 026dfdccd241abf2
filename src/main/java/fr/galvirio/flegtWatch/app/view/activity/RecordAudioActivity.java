/*
 * Records one audio clip, plays it back and returns it to the calling screen. The record button
 * swaps between a start and a stop listener, and a shared chronometer times whichever of recording
 * or playback is running. Each action dims the other button, so recording and playback never
 * overlap. The validate menu item returns the file and its URI with RESULT_OK only when nothing is
 * recording. The up button and back press go through a confirmation dialog that deletes the
 * record. stopPlaying lets outside code reset the controls when playback ends.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.service.AudioService;

import java.io.IOException;

public class RecordAudioActivity extends AppCompatActivity {
    /**
     * Set only by the start and stop listeners. The menu handling reads it to refuse saving or
     * cancelling while a recording runs.
     */
    private boolean isRecording = false;
    private ImageButton record, play;
    /**
     * Full opacity marks an enabled button, and 0.2 dims a disabled one.
     */
    private final float enabledAlpha = 1.0f;
    private final float disabledAlpha = 0.2f;
    private Chronometer chronometer;
    private Drawable startRecordImg, stopRecordImg, playImg, stopImg;
    private AudioService audioService;

    /**
     * Lets the single record button alternate its role: when recording, a tap stops; otherwise a
     * tap starts.
     */
    private void toggleRecordButtonListener(boolean recording) {
        record.setOnClickListener(null);
        if (recording) {
            record.setOnClickListener(stopListener);
        } else {
            record.setOnClickListener(startListener);
        }
    }

    /**
     * State changes only after startRecording returns without an IOException. On failure the
     * exception is only logged and the button stays in start mode. The chronometer base is reset
     * to now so it counts from zero, and play is disabled for the length of the recording.
     */
    private final View.OnClickListener startListener = (view -> {
        try {
            audioService.startRecording();
            isRecording = true;
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.setOnChronometerTickListener(null);
            chronometer.start();
            record.setImageDrawable(stopRecordImg);
            enablePlayButton(false);
            toggleRecordButtonListener(true);
        } catch (IOException e) {
            Log.e("MainActivity", "Can not record ", e);
        }
    });
    /**
     * Re-enabling play here is what first makes the new record playable, since play starts
     * disabled in onCreate.
     */
    private final View.OnClickListener stopListener = (view -> {
        audioService.stopRecording();
        isRecording = false;
        chronometer.stop();
        record.setImageDrawable(startRecordImg);
        toggleRecordButtonListener(false);
        enablePlayButton(true);
    });

    private void enableRecordButton(boolean enabled) {
        if (enabled) {
            record.setClickable(true);
            record.setEnabled(true);
            record.setAlpha(enabledAlpha);
        } else {
            record.setEnabled(false);
            record.setClickable(false);
            record.setAlpha(disabledAlpha);
        }
    }

    private void enablePlayButton(boolean enabled) {
        if (enabled) {
            play.setEnabled(true);
            play.setClickable(true);
            play.setAlpha(enabledAlpha);
        } else {
            play.setEnabled(false);
            play.setClickable(false);
            play.setAlpha(disabledAlpha);
        }
    }

    /**
     * Any playback is stopped before the result is built. The caller receives the file under
     * "audioFile" and the URI under "audioUri", then the activity finishes.
     */
    private void saveRecord() {
        audioService.stopPlayingRecord();
        Uri audioUri = audioService.getAudioUri();
        Intent intent = new Intent();
        intent.putExtra("audioFile", audioService.getAudioFile());
        intent.putExtra("audioUri", audioUri);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Only the positive answer stops and deletes the record and returns RESULT_CANCELED. The
     * negative answer leaves the activity and the record unchanged.
     */
    private void cancelRecord() {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.warning)
                .setMessage(R.string.warning_cancel_audio_creation)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    audioService.stopRecording();
                    audioService.stopPlayingRecord();
                    audioService.deleteRecord();
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                })
                .setNegativeButton(R.string.no, (dialogInterface, i) -> {
                });
        dialogBuilder.create().show();
    }

    /**
     * A tap toggles playback. While playing, it stops playback and restores the play icon and the
     * record button. Otherwise it starts only when the recorded duration is above zero, so a tap
     * with no usable record does nothing. Record stays disabled while playback runs.
     */
    private final View.OnClickListener playListener = (view -> {
        if (audioService.isPlaying()) {
            audioService.stopPlayingRecord();
            chronometer.stop();
            runOnUiThread(() -> {
                play.setImageDrawable(playImg);
                enableRecordButton(true);
            });
        } else {
            if (audioService.getRecordDuration() > 0) {
                audioService.startPlayingRecord();
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                play.setImageDrawable(stopImg);
                enableRecordButton(false);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_audio);

        // When permission is missing, it is requested, but the screen is still built without
        // waiting for the answer.
        audioService = new AudioService(this, this);
        if (!audioService.checkPermission()) {
            // Demande les autorisations nécessaires à l'enregistrement
            audioService.requestPermission();
        }

        record = findViewById(R.id.start_record_btn);
        play = findViewById(R.id.play_record_btn);
        chronometer = findViewById(R.id.chrono_record);
        startRecordImg = ContextCompat.getDrawable(this, R.drawable.ic_record_red_32dp);
        stopRecordImg = ContextCompat.getDrawable(this, R.drawable.ic_stop_black_32dp);
        playImg = ContextCompat.getDrawable(this, R.drawable.ic_play_black_32dp);
        stopImg = ContextCompat.getDrawable(this, R.drawable.ic_stop_black_32dp);

        // Initial state: recording allowed, play disabled until a first recording is stopped.
        enableRecordButton(true);
        enablePlayButton(false);
        record.setOnClickListener(startListener);
        play.setOnClickListener(playListener);

        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.record_title);
        }
    }

    @Override
    protected void onDestroy() {
        // A recording or playback still running ends with the screen that controls it.
        audioService.stopRecording();
        audioService.stopPlayingRecord();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.valid_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // Both branches return true, so the item is consumed even when a toast refuses the action
        // during a recording.
        if (id == R.id.validate_creation) {
            if (isRecording) {
                Toast.makeText(this, R.string.error_save_record, Toast.LENGTH_SHORT).show();
            } else {
                saveRecord();
            }
            return true;
        } else if (id == android.R.id.home) {
            if (isRecording) {
                Toast.makeText(this, R.string.error_stop_record, Toast.LENGTH_SHORT).show();
            } else {
                cancelRecord();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unlike the up button, back opens the dialog even mid-recording. Its positive answer
        // stops the recording before deleting it.
        cancelRecord();
    }

    /**
     * Public and posted to the UI thread, so it can be called from a thread other than the UI
     * thread. It resets the chronometer, icon and record button like the stop branch of
     * playListener, but does not call stopPlayingRecord itself.
     */
    public void stopPlaying() {
        runOnUiThread(() -> {
            chronometer.stop();
            play.setImageDrawable(playImg);
            enableRecordButton(true);
        });
    }
}
