/*
 * Drives the audio-recording screen under Robolectric, with the media scanner shadowed, to check
 * that a take in progress is guarded and then cleaned up. One test opens the recorder from the
 * observation form and starts a take. It then checks that Up only shows a toast and that Back asks
 * for confirmation. Confirming must finish the screen with a cancelled result, delete the take and
 * release the recorder. The other test checks that destroying the screen mid-take releases the
 * recorder, which both tests reach by reflection into the screen's service.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.MediaRecorder;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MediaTestSupport;
import fr.galvirio.flegtWatch.app.R;

@Config(shadows = MediaTestSupport.DeviceMediaScanner.class)
public class RecordAudioActivityTest extends AppTestCase {

    @Test
    public void leavingWhileRecordingAsksFirstThenDeletesTheRecord() throws Exception {
        MediaTestSupport.setUpDevice();
        storeLogin();
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();
        create.findViewById(R.id.audio_btn).performClick();
        // The recorder is built from the exact intent the form started for a result, so it gets
        // whatever extras the audio button put there.
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class,
                shadowOf(create).getNextStartedActivityForResult().intent).setup().get();
        recorder.findViewById(R.id.start_record_btn).performClick();
        // Starting a take creates its file at once, so one entry must exist before anything stops;
        // the array is kept to check the deletion at the end.
        File[] takes = new File(Environment.getExternalStorageDirectory(), "FLEGTWatch/FLEGTWatch audio").listFiles();
        assertEquals(1, takes.length);
        // Captured while recording so that its state can still be checked after the screen has
        // finished.
        MediaRecorder mic = microphone(recorder);

        // Up while recording is refused with a toast, whereas Back below opens a confirmation
        // dialog.
        shadowOf(recorder).clickMenuItem(android.R.id.home);
        assertEquals(recorder.getString(R.string.error_stop_record), ShadowToast.getTextOfLatestToast());
        recorder.onBackPressed();
        assertEquals(recorder.getString(R.string.warning_cancel_audio_creation),
                shadowOf(dialog()).getMessage());
        // Declining keeps the screen open and the take running.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(recorder.isFinishing());

        recorder.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        // Pending media scans are let finish before the file and state checks below.
        MediaTestSupport.completeScans();
        assertTrue(recorder.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(recorder).getResultCode());
        assertFalse(takes[0].exists());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }

    /** The recorder that the screen's AudioService records with. */
    private static MediaRecorder microphone(RecordAudioActivity recorder) {
        // Reads two private fields in turn, the screen's audioService and then its audioRecorder;
        // renaming either one breaks both tests at run time, not at compile time.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(recorder, "audioService"), "audioRecorder");
    }

    @Test
    public void aRecordingStopsWhenTheScreenIsDestroyed() throws Exception {
        MediaTestSupport.setUpDevice();
        ActivityController<RecordAudioActivity> screen = Robolectric.buildActivity(RecordAudioActivity.class).setup();
        screen.get().findViewById(R.id.start_record_btn).performClick();
        MediaRecorder mic = microphone(screen.get());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(mic).getState());
        // A full teardown in lifecycle order; the recorder must be released by its end.
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(mic).getState());
    }
}
