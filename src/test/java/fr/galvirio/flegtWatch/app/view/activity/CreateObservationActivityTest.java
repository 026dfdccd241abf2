/*
 * Tests CreateObservationActivity on a simulated device. An observation gets a photo, a gallery
 * picture, an audio recording, a video or no resource, and is then validated or cancelled. Each
 * test checks what ends up in ObservationManager, on disk and in the simulated media store. Every
 * test starts from device(), with the device prepared and a login stored. Capture results use
 * request codes 1 for photo, 2 for gallery, 3 for video and 258 for audio. gpsFix stores its first
 * argument as longitude and its second as latitude. Several tests recreate the form while another
 * activity is in front, to check that a pending result still reaches the new instance.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static fr.galvirio.flegtWatch.app.MediaTestSupport.answerCapture;
import static fr.galvirio.flegtWatch.app.MediaTestSupport.completeScans;
import static fr.galvirio.flegtWatch.app.MediaTestSupport.gpsFix;
import static fr.galvirio.flegtWatch.app.MediaTestSupport.jpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MapTestSupport;
import fr.galvirio.flegtWatch.app.MediaTestSupport;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.view.fragment.MyObservationsFragment;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MediaTestSupport.DeviceMediaScanner.class)
public class CreateObservationActivityTest extends AppTestCase {

    @Before
    public void device() throws Exception {
        MediaTestSupport.setUpDevice();
        storeLogin();
    }

    private static Observation saved(Activity activity) {
        // The observation at index 0; each test creates at most one, so it is the one just saved.
        return ObservationManager.getInstance(activity.getApplication()).getObservations().get(0);
    }

    private static File media(String path) {
        // Paths the app keeps on shared storage, such as FLEGTWatch/FLEGTWatch images, resolve
        // against this root.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static File fileOf(Observation observation) {
        // The resource holds a Uri; its path part is used as a local file path.
        return new File(observation.getResource().getPath().getPath());
    }

    @Test
    public void photoFromMyObservationsIsSavedAndListedAsAPhoto() throws Exception {
        MainActivity main = startMain();
        MyObservationsFragment list = MediaTestSupport.myObservations(main);
        list.getView().findViewById(R.id.fab_add_obs).performClick();
        CreateObservationActivity create = next(main, CreateObservationActivity.class);
        // Opened from My observations, the spinner starts on the "none" entry; from the field map
        // it is disabled instead.
        assertEquals(create.getString(R.string.none_f), ((Spinner) create.findViewById(R.id.obs_spinner)).getSelectedItem());

        // Turns compression off, so the saved photo is the file as taken and isCompressed stays
        // false.
        create.findViewById(R.id.switch_compress).performClick();
        create.findViewById(R.id.photo_btn).performClick();
        Intent camera = answerCapture(create, 1, jpeg("2021:03:04 05:06:07", 48.5, 2.25));
        // The camera writes to a content Uri under the app's FileProvider authority.
        assertEquals("fr.galvirio.flegtwatch.app.fileprovider", camera.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT).getAuthority());
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        completeScans();
        gpsFix(11.5, 3.75);
        ((EditText) create.findViewById(R.id.obs_comment)).setText("felled logs");
        String title = text(create, R.id.obs_create_title);
        // The default title is the new file's name: IMG_, eight date digits, an underscore, six
        // time digits and .jpg.
        assertTrue(title, title.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
        // The shown date comes from the photo's EXIF date, converted to the app's display pattern.
        assertEquals("04/03/2021 05:06:07", text(create, R.id.obs_date));
        shadowOf(create).clickMenuItem(R.id.validate_creation);
        assertTrue(create.isFinishing());

        Observation saved = saved(create);
        File photo = fileOf(saved);
        assertEquals(media("FLEGTWatch/FLEGTWatch images/" + title), photo);
        assertTrue(photo.exists());
        assertEquals("image/jpeg", saved.getResource().getMimeType());
        assertEquals(title, saved.getTitle());
        assertEquals("felled logs", saved.getComment());
        // 11.5 is gpsFix's first argument, so for a camera photo the fix wins over the EXIF
        // position of 48.5, 2.25.
        assertEquals(11.5, saved.getLongitude(), 1e-9);
        assertFalse(saved.isCompressed());

        backToMain();
        View row = MediaTestSupport.firstRow(list);
        assertEquals(title, ((TextView) row.findViewById(R.id.obs_title)).getText().toString());
        // In the list, a photo row carries the camera icon.
        assertEquals(R.drawable.ic_menu_camera, shadowOf(((ImageView) row.findViewById(R.id.obs_mime_type)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void galleryPictureIsCopiedCompressedAndKeepsItsExifDateAndPlace() throws Exception {
        File dcim = media("DCIM/Camera/IMG_20200101_101010.jpg");
        dcim.getParentFile().mkdirs();
        // EXIF latitude 2.5, longitude 15.25; no gpsFix follows in this test, so the saved
        // position can only come from here.
        MediaTestSupport.writeJpeg(dcim, "2020:01:01 10:10:10", 2.5, 15.25);
        Uri picked = MediaTestSupport.DeviceMediaStore.add("images", dcim.getPath());
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();

        create.findViewById(R.id.gallery_btn).performClick();
        Intent pick = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        completeScans();

        String title = text(create, R.id.obs_create_title);
        // A picked JPEG is compressed into a copy named after the original with _compressed added.
        assertTrue(title, title.matches("IMG_\\d{8}_\\d{6}_compressed\\.jpg"));
        assertEquals("01/01/2020 10:10:10", text(create, R.id.obs_date));
        Switch compress = create.findViewById(R.id.switch_compress);
        assertTrue(compress.isChecked());
        // For a gallery picture compression is forced: the switch is on and cannot be changed.
        assertFalse(compress.isEnabled());
        shadowOf(create).clickMenuItem(R.id.validate_creation);

        Observation saved = saved(create);
        File copy = fileOf(saved);
        assertEquals(title, copy.getName());
        // No uncompressed copy is left next to the compressed one.
        assertFalse(new File(copy.getPath().replace("_compressed", "")).exists());
        assertTrue(copy.length() < dcim.length());
        // The gallery original stays in place.
        assertTrue(dcim.exists());
        assertTrue(saved.isCompressed());
        assertEquals(15.25, saved.getLongitude(), 1e-4);
        assertEquals(2.5, saved.getLatitude(), 1e-4);
    }

    @Test
    public void audioRecordedInRecordAudioActivityIsSavedAsAnAudioObservation() throws Exception {
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();
        create.findViewById(R.id.audio_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(create).getNextStartedActivityForResult();
        // Request code 258 marks the audio recorder's result.
        assertEquals(258, started.requestCode);
        RecordAudioActivity recorder = Robolectric.buildActivity(RecordAudioActivity.class, started.intent).setup().get();

        View record = recorder.findViewById(R.id.start_record_btn);
        View play = recorder.findViewById(R.id.play_record_btn);
        // Record toggles: the first click starts recording and disables play, the second stops it.
        record.performClick();
        assertFalse(play.isEnabled());
        record.performClick();
        play.performClick();
        assertFalse(record.isEnabled());
        // The short clip finishes playing within two seconds of looper time, which enables record
        // again.
        shadowOf(recorder.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertTrue(record.isEnabled());
        shadowOf(recorder).clickMenuItem(R.id.validate_creation);
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());
        Intent result = shadowOf(recorder).getResultIntent();
        // The recorder returns the File under audioFile and its Uri under audioUri; the saved
        // observation keeps the Uri.
        File audio = (File) result.getSerializableExtra("audioFile");
        assertTrue(audio.exists());
        assertTrue(audio.getName(), audio.getName().matches("AUD_\\d{8}_\\d{6}\\.3gp"));

        shadowOf(create).receiveResult(started.intent, Activity.RESULT_OK, result);
        gpsFix(15.1, 2.5);
        assertEquals(audio.getName(), text(create, R.id.obs_create_title));
        // Compression is not offered for audio.
        assertFalse(create.findViewById(R.id.switch_compress).isEnabled());
        shadowOf(create).clickMenuItem(R.id.validate_creation);
        Observation saved = saved(create);
        assertEquals(result.getParcelableExtra("audioUri"), saved.getResource().getPath());
        assertEquals("audio/3gpp", saved.getResource().getMimeType());
        assertEquals(audio.getName(), saved.getTitle());
    }

    @Test
    public void videoFromTheFieldMapIsCompressedAndBelongsToTheMission() throws Exception {
        Mission mission = MapTestSupport.saveMission();
        ActivityController<MissionDetailActivity> detail = MapTestSupport.openFirstMission();
        detail.get().findViewById(R.id.go_field_fab).performClick();
        MapActivity map = next(detail.get(), MapActivity.class);
        shadowOf(map).clickMenuItem(R.id.add_obs);
        CreateObservationActivity create = next(map, CreateObservationActivity.class);
        // Opened from the field map, the observation belongs to that mission, so the spinner is
        // locked.
        assertFalse(create.findViewById(R.id.obs_spinner).isEnabled());

        create.findViewById(R.id.video_btn).performClick();
        Intent camcorder = answerCapture(create, 3, MediaTestSupport.mp4());
        shadowOf(create).receiveResult(camcorder, Activity.RESULT_OK, null);
        gpsFix(15.05, 2.45);
        View progress = create.findViewById(R.id.compress_progressbar);
        // Video compression runs in the background; the progress bar is hidden once it ends.
        waitFor(() -> progress.getVisibility() == View.GONE);
        completeScans();
        assertFalse(create.findViewById(R.id.switch_compress).isEnabled());
        shadowOf(create).clickMenuItem(R.id.validate_creation);

        Observation saved = saved(create);
        // The observation is tied to the mission the map was opened for.
        assertEquals(mission.getMissionId(), saved.getMissionId());
        assertTrue(saved.isCompressed());
        assertEquals("video/mp4", saved.getResource().getMimeType());
        File video = fileOf(saved);
        assertTrue(video.getName(), video.getName().matches("VID_\\d{8}_\\d{6}\\.mp4"));
        assertTrue(video.exists());
        assertEquals(2.45, saved.getLatitude(), 1e-9);
    }

    @Test
    public void validateWithoutTitleOrResourceShowsTheErrorAndWithoutLocationAsksFirst() {
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();
        shadowOf(create).clickMenuItem(R.id.validate_creation);
        // Validating an empty form shows two dialogs; the first holds the title error.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertEquals(create.getString(R.string.title_required), shadowOf((AlertDialog) ShadowDialog.getShownDialogs().get(0)).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(create.isFinishing());
        // Dismissing the error neither finishes the form nor saves anything.
        assertTrue(ObservationManager.getInstance(create.getApplication()).getObservations().isEmpty());

        ((EditText) create.findViewById(R.id.obs_create_title)).setText("Logging road");
        shadowOf(create).clickMenuItem(R.id.validate_creation);
        // With a title but no position, the form asks before saving; confirming saves anyway.
        assertEquals(create.getString(R.string.warning_no_location), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(create.isFinishing());
        Observation saved = saved(create);
        assertEquals("Logging road", saved.getTitle());
        // With no resource attached, the observation is saved as text/plain.
        assertEquals("text/plain", saved.getResource().getMimeType());
    }

    @Test
    public void cancelAsksThenDeletesTheCapturedFile() throws Exception {
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();
        create.findViewById(R.id.photo_btn).performClick();
        Intent camera = answerCapture(create, 1, jpeg(null, 0, 0));
        shadowOf(create).receiveResult(camera, Activity.RESULT_OK, null);
        completeScans();
        gpsFix(1, 2);
        File photo = media("FLEGTWatch/FLEGTWatch images/" + text(create, R.id.obs_create_title));
        assertTrue(photo.exists());

        create.onBackPressed();
        // The negative answer keeps the form open and the file on disk.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(create.isFinishing());
        create.onBackPressed();
        press(AlertDialog.BUTTON_POSITIVE);
        completeScans();
        assertTrue(create.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(create).getResultCode());
        // A confirmed cancel deletes the captured file, removes it from the media store and saves
        // nothing.
        assertFalse(photo.exists());
        assertFalse(MediaTestSupport.DeviceMediaStore.has(photo.getPath()));
        assertTrue(ObservationManager.getInstance(create.getApplication()).getObservations().isEmpty());
    }

    @Test
    public void aNewResourceReplacesThePreviousFileAndItsDefaultTitleButNotATypedOne() throws Exception {
        ActivityController<CreateObservationActivity> controller = MediaTestSupport.createFromMyObservations();
        CreateObservationActivity create = controller.get();
        create.findViewById(R.id.switch_compress).performClick();
        create.findViewById(R.id.photo_btn).performClick();
        shadowOf(create).receiveResult(answerCapture(create, 1, jpeg(null, 0, 0)), Activity.RESULT_OK, null);
        completeScans();
        gpsFix(1, 2);
        File photo = media("FLEGTWatch/FLEGTWatch images/" + text(create, R.id.obs_create_title));
        assertTrue(photo.exists());

        // a video replaces the photo: file deleted, the default title follows
        create.findViewById(R.id.video_btn).performClick();
        shadowOf(create).receiveResult(answerCapture(create, 3, MediaTestSupport.mp4()), Activity.RESULT_OK, null);
        completeScans();
        gpsFix(1, 2);
        // Attaching a video deletes the photo file taken before it.
        assertFalse(photo.exists());
        String videoName = text(create, R.id.obs_create_title);
        assertTrue(videoName, videoName.matches("VID_\\d{8}_\\d{6}\\.mp4"));
        // Videos go to a separate FLEGTWatch videos folder.
        File video = media("FLEGTWatch/FLEGTWatch videos/" + videoName);
        assertTrue(video.exists());

        // a typed title stays; a cancelled capture keeps the video, which the next result replaces
        ((EditText) create.findViewById(R.id.obs_create_title)).setText("Skidder tracks");
        create.findViewById(R.id.photo_btn).performClick();
        Intent cancelled = shadowOf(create).getNextStartedActivityForResult().intent;
        // A cancelled capture leaves the current resource attached.
        shadowOf(create).receiveResult(cancelled, Activity.RESULT_CANCELED, null);
        completeScans();
        assertTrue(video.exists());

        // the form is recreated while the gallery is in front; the picked item still replaces the video
        File dcim = media("DCIM/IMG_20200101_101010.jpg");
        dcim.getParentFile().mkdirs();
        MediaTestSupport.writeJpeg(dcim, null, 0, 0);
        Uri picked = MediaTestSupport.DeviceMediaStore.add("images", dcim.getPath());
        create.findViewById(R.id.gallery_btn).performClick();
        // recreate() replaces the activity instance, so create is reassigned and the pending
        // gallery result must reach the new one.
        create = controller.recreate().get();
        // Delivered directly with request code 2, the gallery's code, as the system would after
        // recreation.
        create.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(picked));
        completeScans();
        assertFalse(video.exists());
        // The title typed before recreation survives; it is not replaced by the picked file's
        // name.
        assertEquals("Skidder tracks", text(create, R.id.obs_create_title));
    }

    @Test
    public void aPhotoTakenWhileTheFormIsRecreatedIsAttachedAndACancelledPickKeepsIt() throws Exception {
        ActivityController<CreateObservationActivity> controller = MediaTestSupport.createFromMyObservations();
        CreateObservationActivity create = controller.get();
        create.findViewById(R.id.photo_btn).performClick();
        answerCapture(create, 1, jpeg(null, 0, 0));
        // Recreated after the camera was started but before its result arrives.
        create = controller.recreate().get();
        // Request code 1 with no data: the new instance must still find the file the camera was
        // told to write.
        create.onActivityResult(1, Activity.RESULT_OK, null);
        completeScans();
        gpsFix(1, 2);
        File photo = media("FLEGTWatch/FLEGTWatch images/" + text(create, R.id.obs_create_title));
        assertTrue(photo.exists());

        create.findViewById(R.id.gallery_btn).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        completeScans();
        // A cancelled gallery pick keeps the photo attached and on disk.
        assertTrue(photo.exists());
        shadowOf(create).clickMenuItem(R.id.validate_creation);
        assertEquals(photo, fileOf(saved(create)));
    }

    @Test
    public void onAnApi24DeviceTheCameraWritesThroughTheFileProvider() throws Exception {
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set through reflection only around the two clicks and restored in finally, so
        // later tests see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 24);
        try {
            create.findViewById(R.id.photo_btn).performClick();
            create.findViewById(R.id.video_btn).performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // Reads the two capture intents in the order they were started, photo then video.
        for (int capture = 0; capture < 2; capture++) {
            Uri output = shadowOf(create).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            assertEquals("fr.galvirio.flegtwatch.app.fileprovider", output.getAuthority());
        }
    }

    @Test
    public void aGalleryItemNeitherJpgNorMp4IsRefused() throws Exception {
        File png = media("Pictures/Screenshot_20200101.png");
        png.getParentFile().mkdirs();
        // Three arbitrary bytes are enough, since the refusal is checked for a file with a .png
        // name.
        java.nio.file.Files.write(png.toPath(), new byte[] {1, 2, 3});
        Uri picked = MediaTestSupport.DeviceMediaStore.add("images", png.getPath());
        CreateObservationActivity create = MediaTestSupport.createFromMyObservations().get();

        create.findViewById(R.id.gallery_btn).performClick();
        shadowOf(create).receiveResult(shadowOf(create).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        completeScans();
        assertEquals(create.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertEquals("", text(create, R.id.obs_create_title));
        // A refused pick leaves the title empty and the source file untouched.
        assertTrue(png.exists());
    }
}
