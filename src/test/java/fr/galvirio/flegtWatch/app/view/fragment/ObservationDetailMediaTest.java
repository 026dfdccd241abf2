/*
 * Runs with native graphics and a shadow media scanner, so real JPEG and MP4 files written under
 * external storage can be added to a fake media store, saved as observations and opened from My
 * observations. The photo test follows the file through the viewer intent, compression from the
 * detail menu and deletion. The video test compresses from the edit screen's switch and sends the
 * edit back to the detail screen. After compression the tests call completeScans before checking
 * the files.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.MediaTestSupport.completeScans;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MediaTestSupport;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.view.activity.EditObservationActivity;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.ObservationDetailActivity;

/** Observation detail and edit screens for observations with a photo or a video. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTestSupport.DeviceMediaScanner.class)
public class ObservationDetailMediaTest extends AppTestCase {

    /**
     * The observation's date, which also names its stored JSON file OBS_<DATE>.
     */
    private static final long DATE = 1600000000000L;
    /**
     * The FLEGTWatch folder under external storage where the media files are written. It is set in
     * device() before each test.
     */
    private File storage;

    @Before
    public void device() throws Exception {
        MediaTestSupport.setUpDevice();
        storeLogin();
        storage = new File(Environment.getExternalStorageDirectory(), "FLEGTWatch");
    }

    /** An observation of a media file already in the gallery, saved by the manager; its detail screen from My observations. */
    private static ObservationDetailActivity openDetail(File media, String kind, String mime) {
        // The fake media store returns a row URI whose last path segment is parsed as the numeric
        // id stored in the observation.
        Uri row = MediaTestSupport.DeviceMediaStore.add(kind, media.getPath());
        ObservationManager.getInstance(app()).save(new Observation(media.getName(), DATE, 15.0, 2.4,
                Uri.fromFile(media).toString(), Long.parseLong(row.getLastPathSegment()), mime, "by the river", false));
        MainActivity main = startMain();
        MyObservationsFragment list = MediaTestSupport.myObservations(main);
        tap(list.getView().findViewById(R.id.obs_list), 0);
        // next returns the detail activity started by the tap on row 0.
        return next(main, ObservationDetailActivity.class);
    }

    /**
     * Reads the observation's JSON file as raw UTF-8 text, so the checks can look for substrings.
     */
    private static String stored(ObservationDetailActivity activity) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), "OBSERVATION/OBS_" + DATE).toPath()), "UTF-8");
    }

    @Test
    public void previewOpensTheViewerCompressReplacesThePhotoAndDeleteRemovesIt() throws Exception {
        File photo = new File(storage, "FLEGTWatch images/IMG_20200101_101010.jpg");
        photo.getParentFile().mkdirs();
        MediaTestSupport.writeJpeg(photo, "2020:01:01 10:10:10", 2.4, 15.0);
        ObservationDetailActivity detail = openDetail(photo, "images", "image/jpeg");

        // The preview starts an ACTION_VIEW intent with the JPEG type, and its data URI resolves
        // back to the photo's path in the fake store.
        detail.findViewById(R.id.obs_preview).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("image/jpeg", viewer.getType());
        assertEquals(photo.getPath(), MediaTestSupport.DeviceMediaStore.path(viewer.getData()));

        shadowOf(detail).clickMenuItem(R.id.obs_compress);
        press(AlertDialog.BUTTON_POSITIVE);
        completeScans();
        // Compression writes a copy with a _compressed suffix next to the photo and removes the
        // original. The stored JSON then shows the compressed flag and the new name.
        File compressed = new File(photo.getParent(), "IMG_20200101_101010_compressed.jpg");
        assertTrue(compressed.exists());
        assertFalse(photo.exists());
        assertTrue(stored(detail).contains("\"compressed\":true"));
        assertTrue(stored(detail).contains("IMG_20200101_101010_compressed.jpg"));
        Toolbar bar = detail.findViewById(R.id.obs_detail_toolbar);
        // Once the photo is compressed, the compress item leaves the menu while delete stays.
        assertNull(bar.getMenu().findItem(R.id.obs_compress));
        assertNotNull(bar.getMenu().findItem(R.id.obs_delete));

        shadowOf(detail).clickMenuItem(R.id.obs_delete);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        // Delete removes the compressed file and the JSON file, empties the manager's list and
        // finishes the screen.
        assertFalse(compressed.exists());
        assertFalse(new File(detail.getFilesDir(), "OBSERVATION/OBS_" + DATE).exists());
        assertTrue(ObservationManager.getInstance(detail.getApplication()).getObservations().isEmpty());
    }

    @Test
    public void editScreenSwitchCompressesTheVideoAndLocksIt() throws Exception {
        File video = new File(storage, "FLEGTWatch videos/VID_20200101_101010.mp4");
        video.getParentFile().mkdirs();
        // The video file is filled with the bytes from MediaTestSupport.mp4().
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(MediaTestSupport.mp4());
        }
        ObservationDetailActivity detail = openDetail(video, "video", "video/mp4");

        detail.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(detail).getNextStartedActivityForResult();
        EditObservationActivity editor = Robolectric.buildActivity(EditObservationActivity.class, edit.intent).setup().get();
        Switch compress = editor.findViewById(R.id.switch_compress);
        assertFalse(compress.isChecked());
        // Clicking the unchecked switch compresses the video. The test waits for the
        // success_compress_vid toast, then finishes scans before checking the files.
        compress.performClick();
        String done = editor.getString(R.string.success_compress_vid);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        completeScans();
        // After compression the switch is disabled and the original video file is gone.
        assertFalse(compress.isEnabled());
        assertFalse(video.exists());

        ((EditText) editor.findViewById(R.id.obs_create_title)).setText("River crossing");
        shadowOf(editor).clickMenuItem(R.id.validate_creation);
        // The editor's result code and intent are passed back to the detail screen by hand.
        shadowOf(detail).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        Observation saved = ObservationManager.getInstance(detail.getApplication()).getObservations().get(0);
        assertEquals("River crossing", saved.getTitle());
        assertTrue(saved.isCompressed());
        File result = new File(saved.getResource().getPath().getPath());
        // The resulting name is VID_, eight digits, an underscore, six digits and .mp4, with no
        // _compressed suffix. The name is the message shown when the check fails.
        assertTrue(result.getName(), result.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(result.exists());
        assertTrue(stored(detail).contains("\"compressed\":true"));
    }
}
