/*
 * Checks the mission detail screen against data written through the app's own managers: its tabs,
 * detail fields, downloaded-map sizes, observation list and options menu. It also covers the edit
 * form, deletion and the resources dialog. Shared helpers save missions, observations, tracks and
 * tiles, and the inherited helpers open a mission, reach and press dialogs and wait for background
 * work. Menu contents are compared as ordered id lists, so both presence and position matter. The
 * last test destroys the screen while its background tasks are still queued and checks that their
 * late results add nothing to it.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.view.fragment.MissionsTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.design.widget.TabLayout;
import android.text.format.Formatter;
import android.view.Menu;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.view.activity.EditMissionActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;
import fr.galvirio.flegtWatch.app.view.activity.ObservationDetailActivity;

public class MissionDetailFragmentTest extends AppTestCase {

    /**
     * T0 is a fixed epoch-millisecond base, so dates and file names are predictable; DAY is 24 ×
     * 60 × 60 × 1000 ms and gives a second mission a distinct date and file.
     */
    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;

    /**
     * Collects item ids in menu position order, so the list equality below checks order as well as
     * presence.
     */
    static List<Integer> menu(Activity activity) {
        Menu menu = shadowOf(activity).getOptionsMenu();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) ids.add(menu.getItem(i).getItemId());
        return ids;
    }

    /**
     * Each mission is a file named after its date, as these tests rely on; two missions saved with
     * the same date would share one path.
     */
    static File missionFile(long date) {
        return new File(app().getFilesDir(), "LOCAL_MISSION/MISSION_" + date);
    }

    @Test
    public void detailShowsTabsObservationsAndMenu() throws Exception {
        storeLogin();
        Mission mission = mission("River survey", T0, null, "ma-dja", "Dja North");
        mission.setCheckList("boots, GPS");
        MissionManager.getInstance(app()).edit(mission);
        Observation log = observation("Log pile", T0 + 5, mission);
        observation("Stump", T0 + 6, mission);
        // An observation with no mission, which must stay out of the detail's list of two.
        observation("Elsewhere", T0 + 7, null);
        // The tile holds 700 bytes, which is why the map row below expects the formatted size of
        // 700.
        tile(mission);

        MissionDetailActivity detail = openMission(0);
        assertEquals("River survey", detail.getSupportActionBar().getTitle());
        TabLayout tabs = detail.findViewById(R.id.mission_tab_layout);
        assertEquals("Details", tabs.getTabAt(0).getText());
        assertEquals("Observations", tabs.getTabAt(1).getText());
        assertEquals("Me", text(detail, R.id.mission_detail_author));
        assertEquals(Tools.getDateAsString(app(), T0), text(detail, R.id.mission_detail_date));
        assertEquals("boots, GPS", text(detail, R.id.mission_detail_check_list));
        assertEquals("Dja North", text(detail, R.id.mission_detail_ma));
        assertEquals("None", text(detail, R.id.mission_detail_origin));
        assertEquals("In preparation", text(detail, R.id.mission_detail_status));
        LinearLayout maps = detail.findViewById(R.id.mission_detail_downloaded_map);
        // The map rows fill in asynchronously, so the test waits for one row to appear instead of
        // reading at once.
        waitFor(() -> maps.getChildCount() == 1);
        ViewGroup row = (ViewGroup) maps.getChildAt(0);
        assertEquals("OpenStreetMap", ((TextView) row.getChildAt(0)).getText());
        assertEquals(Formatter.formatFileSize(app(), 700), ((TextView) row.getChildAt(1)).getText());

        LinearLayout observations = detail.findViewById(R.id.mission_detail_obs_list);
        assertEquals(2, observations.getChildCount());
        // Newer observations come first: Stump (T0 + 6) sits above Log pile (T0 + 5), so clicking
        // row 1 opens Log pile.
        assertEquals("Stump", ((TextView) observations.getChildAt(0).findViewById(R.id.mission_detail_obs_title)).getText());
        observations.getChildAt(1).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        assertEquals(ObservationDetailActivity.class.getName(), opened.getComponent().getClassName());
        // The observation is handed over through the manager's selection, so that selection is
        // what gets checked.
        assertEquals(log, ObservationManager.getInstance(app()).getSelected());

        // For an own, unuploaded mission in preparation, edit and delete are offered and close is
        // not.
        assertEquals(asList(R.id.mission_edit, R.id.mission_upload, R.id.mission_share, R.id.mission_download_tile,
                R.id.mission_delete_resources, R.id.mission_delete), menu(detail));
    }

    @Test
    public void editMissionFromTheMenu() throws Exception {
        storeLogin();
        mission("River survey", T0, null, "ma-dja", "Dja North");
        MissionDetailActivity detail = openMission(0);
        shadowOf(detail).clickMenuItem(R.id.mission_edit);
        ShadowActivity.IntentForResult started = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(EditMissionActivity.class.getName(), started.intent.getComponent().getClassName());
        EditMissionActivity edit = Robolectric.buildActivity(EditMissionActivity.class, started.intent).setup().get();
        Spinner areas = edit.findViewById(R.id.ma_spinner);
        waitFor(() -> areas.getCount() > 1); // the areas call answered; refused here (no session), it keeps the mission's area
        assertEquals("Dja North", areas.getSelectedItem());
        TextView title = edit.findViewById(R.id.mission_title);
        assertEquals("River survey", title.getText().toString());

        // Back on the form asks before discarding changes; the negative button keeps the form
        // open.
        edit.onBackPressed();
        assertEquals("Leave the form? Your changes will be lost.", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(edit.isFinishing());

        // An empty title sets an error on the field and the form does not finish.
        title.setText("");
        shadowOf(edit).clickMenuItem(R.id.validate_creation);
        assertEquals("A title is required", title.getError());
        assertFalse(edit.isFinishing());

        title.setText("River survey, day 2");
        ((TextView) edit.findViewById(R.id.mission_checklist)).setText("boots");
        shadowOf(edit).clickMenuItem(R.id.validate_creation);
        assertTrue(edit.isFinishing());
        // The form's result is delivered to the detail explicitly, after which the detail shows
        // the new title and checklist.
        shadowOf(detail).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        idle();
        assertEquals("River survey, day 2", detail.getSupportActionBar().getTitle());
        assertEquals("boots", text(detail, R.id.mission_detail_check_list));
        // The saved file is read raw, to check that the edit reached disk as JSON fields and not
        // just the in-memory mission.
        String saved = new String(Files.readAllBytes(missionFile(T0).toPath()), "UTF-8");
        assertTrue(saved, saved.contains("\"title\":\"River survey, day 2\"") && saved.contains("\"checkList\":\"boots\""));
    }

    @Test
    public void deleteFromTheDetailMenu() throws Exception {
        storeLogin();
        mission("Keep me", T0, null, null, null);
        Mission mission = mission("River survey", T0 + DAY, null, null, null);
        observation("Log pile", T0 + 5, mission);
        track(mission, T0 + 10);

        // Index 0 is the newer mission, River survey at T0 + DAY, as the checks after the deletion
        // show.
        MissionDetailActivity detail = openMission(0);
        shadowOf(detail).clickMenuItem(R.id.mission_delete);
        assertEquals("Delete this mission from the device?", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);
        // Confirming leads to a second dialog for the mission's resources: observations and tracks
        // start ticked, and the map-data box is hidden here, where no tile was saved.
        AlertDialog resources = dialog();
        assertTrue(((CheckBox) resources.findViewById(R.id.checkBoxObs)).isChecked());
        assertTrue(((CheckBox) resources.findViewById(R.id.checkBox_tracks)).isChecked());
        assertFalse(resources.findViewById(R.id.checkBoxMapData).isShown());
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(detail.isFinishing());
        assertFalse(missionFile(T0 + DAY).exists());
        assertTrue(missionFile(T0).exists());
        // The observation directory ends empty and the mission's tracks are gone, while the other
        // mission is still listed.
        assertEquals(0, new File(app().getFilesDir(), "OBSERVATION").list().length);
        assertEquals(0, GPSTrackManager.getInstance(app()).getFullTracks(mission.getMissionId()).size());
        assertEquals(asList("Keep me"), titlesOf(MissionManager.getInstance(app()).getMissions()));
    }

    @Test
    public void deleteResourcesShowsVolumesAndDeletesTheTickedOnes() throws Exception {
        storeLogin();
        Mission mission = mission("River survey", T0, null, null, null);
        observation("Log pile", T0 + 5, mission);
        track(mission, T0 + 10);
        File tile = tile(mission);
        // The files are found on disk so the dialog labels can be compared with their real sizes;
        // the observation file is named after its date.
        File obsFile = new File(app().getFilesDir(), "OBSERVATION/OBS_" + (T0 + 5));
        // The only file there, since a single track was saved.
        File trackFile = new File(app().getFilesDir(), "GPS_TRACK").listFiles()[0];

        MissionDetailActivity detail = openMission(0);
        shadowOf(detail).clickMenuItem(R.id.mission_delete_resources);
        // A first dialog is shown at once and replaced once the volumes are computed, so the test
        // waits for a different dialog object.
        AlertDialog placeholder = dialog();
        waitFor(() -> dialog() != placeholder);
        AlertDialog resources = dialog();
        CheckBox obs = (CheckBox) ((ViewGroup) resources.findViewById(R.id.obs_layout)).getChildAt(0);
        CheckBox track = (CheckBox) ((ViewGroup) resources.findViewById(R.id.track_layout)).getChildAt(0);
        CheckBox layer = (CheckBox) ((ViewGroup) resources.findViewById(R.id.layer_layout)).getChildAt(0);
        assertEquals("Log pile (" + Formatter.formatFileSize(app(), obsFile.length()) + ")", obs.getText());
        assertTrue(track.getText().toString().endsWith("(" + Formatter.formatFileSize(app(), trackFile.length()) + ")"));
        assertEquals("OpenStreetMap (" + Formatter.formatFileSize(app(), 700) + ")", layer.getText());
        // The boxes start ticked; this click unticks the observation, so only the track and the
        // tile are deleted.
        obs.performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        assertTrue(obsFile.exists());
        assertFalse(trackFile.exists());
        assertFalse(tile.exists());
        // The remaining volume is the mission file plus the kept observation file; the deleted
        // track and tile no longer count.
        assertEquals(missionFile(T0).length() + obsFile.length(), MissionManager.getInstance(app()).getMissions().get(0).getVolume());
    }

    @Test
    public void menuFollowsStatusOwnerAndUploadState() {
        storeLogin();
        assertEquals(asList(R.id.mission_upload, R.id.mission_share, R.id.mission_download_tile, R.id.mission_close,
                R.id.mission_delete_resources), menuOf(saved("Field", T0, null, Mission.ProgressStatus.PERFORM, true)));
        assertEquals(asList(R.id.mission_upload, R.id.mission_download_tile, R.id.mission_delete_resources,
                R.id.mission_delete), menuOf(saved("Shared", T0 + DAY, "bruno.nkoulou@example.org", Mission.ProgressStatus.CREATE, false)));
        assertEquals(asList(R.id.mission_download_tile, R.id.mission_delete_resources, R.id.mission_delete),
                menuOf(saved("Done", T0 + 2 * DAY, null, Mission.ProgressStatus.COMPLETE, true)));
    }

    /** The detail screen as a tap opens it: the mission selected, no extra. */
    static List<Integer> menuOf(Mission mission) {
        MissionManager.getInstance(app()).select(mission);
        MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class).setup().get();
        // Lets pending main-thread work run, so the menu reflects the selected mission before it
        // is read.
        idle();
        return menu(detail);
    }

    @Test
    public void withNoMissionTheScreenShowsTheBareLayout() {
        storeLogin();
        // With no mission selected, the screen falls back to the generic title and an empty menu.
        MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class).setup().get();
        idle();
        assertEquals("Details", detail.getSupportActionBar().getTitle());
        assertEquals(0, shadowOf(detail).getOptionsMenu().size());
    }

    @Test
    public void leavingBeforeTheMapPageAndTheVolumesAreReady() throws Exception {
        storeLogin();
        Mission mission = mission("River survey", T0, null, null, null);
        tile(mission);
        MissionManager.getInstance(app()).select(mission);
        // The latch blocks AsyncTask's serial executor, so the tasks the screen starts queue
        // behind it and cannot run before the screen is destroyed.
        CountDownLatch busy = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        ActivityController<MissionDetailActivity> screen = Robolectric.buildActivity(MissionDetailActivity.class).setup();
        idle();
        WebView map = screen.get().findViewById(R.id.webview);
        LinearLayout maps = screen.get().findViewById(R.id.mission_detail_downloaded_map);
        // Destroyed while its tasks are still waiting.
        screen.pause().stop().destroy();

        // Releasing the latch lets the queued tasks run; because the serial executor runs tasks
        // one at a time in order, the marker queued last proves that the earlier ones are done.
        busy.countDown();
        CountDownLatch computed = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(computed::countDown);
        assertTrue(computed.await(10, TimeUnit.SECONDS));
        idle(); // the volumes arrive
        // The page-finished callback is fired by hand after the destroy; the map list staying
        // empty shows that late results add no rows to the destroyed screen.
        shadowOf(map).getWebViewClient().onPageFinished(map, "file:///android_asset/index.html");
        assertEquals(0, maps.getChildCount());
    }
}
