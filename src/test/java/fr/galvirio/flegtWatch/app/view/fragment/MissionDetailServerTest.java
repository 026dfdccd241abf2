/*
 * Runs the mission detail menu's server actions (upload, share and close) against a local test
 * server whose stored files and log the tests inspect. Missions are saved through the manager and
 * observations and tracks are added. clearSingletons then makes the app read everything back from
 * its files, before the screen opens and again before the results are checked. Each flow clicks a
 * menu item, answers the dialogs in order and waits for the toast that ends the background work.
 * The failure cases swap in an expired session, drop the mobile network, log out, or address a
 * mission the server lacks, and check that the local state has not moved on.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.ServerTestCase;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Track;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

/** Upload, share and close, from a mission's detail menu, against the server stand-in. */
public class MissionDetailServerTest extends ServerTestCase {

    /** A local mission, saved by the app's manager; uploaded ones are also stored on the server. */
    private static Mission mission(String title, boolean uploaded) throws Exception {
        // A null owner makes it the user's own mission, dated now.
        Mission mission = new Mission(title, null, System.currentTimeMillis());
        // With an area already set, the upload below goes straight to the observation choice and
        // skips the area list.
        if (uploaded) {
            mission.setMonitoredAreaId("ma-lobeke");
            mission.setMonitoredAreaTitle("Lobéké East");
            mission.setUploaded(true);
        }
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    /** The mission as the app reads it back from its files. */
    private Mission reloaded(Mission mission) throws Exception {
        // Dropping the in-memory managers forces a read from disk; the lookup relies on
        // Mission.equals matching the reloaded copy.
        clearSingletons();
        List<Mission> missions = MissionManager.getInstance(app()).getMissions();
        return missions.get(missions.indexOf(mission));
    }

    @Test
    public void uploadAsksForAnAreaThenSendsMissionObservationsPhotoAndTrack() throws Exception {
        login();
        Mission mission = mission("Lobeke upload", false);
        byte[] photo = new byte[3000];
        // A fixed seed gives the same 3000 bytes on every run; they are compared byte for byte
        // with the uploaded copy.
        new Random(7).nextBytes(photo);
        File photoFile = new File(app().getFilesDir(), "IMG_0001.jpg");
        Files.write(photoFile.toPath(), photo);
        long now = System.currentTimeMillis();
        Observation withPhoto = new Observation("Felled tree", now - 2000, 15.9, 2.15, Uri.fromFile(photoFile).toString(), 0, "image/jpeg", "stump", false);
        Observation note = new Observation("Road", now - 1000);
        for (Observation obs : Arrays.asList(withPhoto, note)) {
            obs.setMissionId(mission.getMissionId());
            ObservationManager.getInstance(app()).save(obs);
        }
        TreeMap<Long, Location> fixes = new TreeMap<>();
        // Three fixes one second apart, starting a minute back, which the server log must report
        // as 3 points.
        for (int i = 0; i < 3; i++) {
            Location fix = new Location("gps");
            fix.setTime(now - 60_000 + i * 1000);
            fix.setLongitude(15.9 + i * 0.001);
            fix.setLatitude(2.15);
            fixes.put(fix.getTime(), fix);
        }
        GPSTrackManager.getInstance(app()).saveTrack(fixes, mission);
        // The track id is taken before the restart, so it can be matched against the log line
        // later.
        Track track = GPSTrackManager.getInstance(app()).getTracksNotUploaded(mission.getMissionId()).get(0);
        clearSingletons(); // the app starts again and reads them from its files

        MissionDetailActivity detail = openMission(0);
        // This mission has no area, so the upload asks three times: a confirmation, an area list,
        // then the observations to send.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_upload));
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog areas = waitForDialog(null, R.string.choose_ma);
        // The area is picked by its label, so the index follows whatever order the server returns.
        shadowOf(areas).clickOnItem(Arrays.asList(shadowOf(areas).getItems()).indexOf("Lobéké East"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForDialog(areas, R.string.choose_observations);
        press(DialogInterface.BUTTON_POSITIVE);
        String done = detail.getString(R.string.mission_uploaded);
        // The toast marks the end of the background upload; without this wait the checks below
        // would race with it.
        waitFor(() -> done.equals(toast()));

        // the app marks everything uploaded, in its files
        Mission stored = reloaded(mission);
        assertTrue(stored.isUploaded());
        assertEquals("ma-lobeke", stored.getMonitoredAreaId());
        // A successful upload also moves the mission into PERFORM.
        assertEquals(Mission.ProgressStatus.PERFORM, stored.getProgressStatus());
        assertTrue(ObservationManager.getInstance(app()).getObservationsNotUploaded(mission.getMissionId()).isEmpty());
        assertTrue(GPSTrackManager.getInstance(app()).getTracksNotUploaded(mission.getMissionId()).isEmpty());
        // the stand-in holds them: the mission answers, the photo is there (and no file for the note), the rest is in its log
        assertEquals(200, serverStatus("mission/users/" + mission.getMissionId()));
        // The photo is stored under its observation's id with its original file name; the note has
        // no media, so it gets no folder.
        assertArrayEquals(photo, Files.readAllBytes(new File(stubDir(), "uploads/" + withPhoto.getObsId() + "/IMG_0001.jpg").toPath()));
        assertFalse(new File(stubDir(), "uploads/" + note.getObsId()).exists());
        String log = new String(Files.readAllBytes(new File(stubDir(), "server.log").toPath()), "UTF-8");
        assertTrue(log.contains("stored observation " + note.getObsId() + " of mission " + mission.getMissionId()));
        assertTrue(log.contains("stored track " + track.getTrackId() + " of mission " + mission.getMissionId() + " with 3 points"));
        // the cancel action's receiver is let go once the upload ends
        for (ShadowApplication.Wrapper receiver : shadowOf(app()).getRegisteredReceivers()) {
            assertFalse(receiver.getIntentFilter().hasAction("fr.galvirio.flegtWatch.app.service.UploadService.STOP"));
        }
    }

    @Test
    public void aRefusedMissionRequestFailsTheUploadAndTheNextUploadSendsTheMission() throws Exception {
        login();
        Mission mission = mission("Retried patrol", false);
        mission.setMonitoredAreaId("ma-lobeke");
        mission.setMonitoredAreaTitle("Lobéké East");
        MissionManager.getInstance(app()).edit(mission);
        MissionDetailActivity detail = openMission(0);
        // the session has expired on the server
        SharedPreferencesManager.getInstance(app()).login(EMAIL, PASSWORD, "JSESSIONID=expired", "remember-me=expired");

        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_upload));
        press(DialogInterface.BUTTON_POSITIVE);
        String failed = detail.getString(R.string.error_upload);
        waitFor(() -> failed.equals(toast()));

        // A fresh login replaces the session; because the first attempt never marked the mission
        // uploaded, the retry sends it.
        login();
        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_upload));
        press(DialogInterface.BUTTON_POSITIVE);
        String done = detail.getString(R.string.mission_uploaded);
        waitFor(() -> done.equals(toast()));
        assertEquals(200, serverStatus("mission/users/" + mission.getMissionId()));
        assertTrue(reloaded(mission).isUploaded());
    }

    @Test
    public void anObservationTheServerRefusesStaysToUpload() throws Exception {
        login();
        // Marked uploaded but never posted, so the server does not know the mission and refuses
        // its observation.
        Mission mission = mission("Unknown to the server", true);
        Observation note = new Observation("Road", System.currentTimeMillis());
        note.setMissionId(mission.getMissionId());
        ObservationManager.getInstance(app()).save(note);
        MissionDetailActivity detail = openMission(0);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_upload));
        waitForDialog(null, R.string.choose_observations);
        press(DialogInterface.BUTTON_POSITIVE);
        String failed = detail.getString(R.string.error_upload);
        waitFor(() -> failed.equals(toast()));

        // Read back from the files, the refused note is still listed as not uploaded.
        clearSingletons();
        assertEquals(Arrays.asList(note), ObservationManager.getInstance(app()).getObservationsNotUploaded(mission.getMissionId()));
    }

    @Test
    public void aSharedUserShowsAsAssigned() throws Exception {
        login();
        Mission mission = mission("Shared patrol", true);
        // Posting makes the server hold the mission, which sharing and closing need.
        postMission(mission);
        MissionDetailActivity detail = openMission(0);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_share));
        AlertDialog users = waitForDialog(null, R.string.choose_users);
        // Each row is a name and an email on two lines, and two users are listed.
        List<CharSequence> rows = Arrays.asList(shadowOf(users).getItems());
        assertEquals(2, rows.size());
        int bruno = rows.indexOf("Bruno Nkoulou\nbruno.nkoulou@example.org");
        assertFalse(users.getListView().isItemChecked(bruno));
        shadowOf(users).clickOnItem(bruno);
        press(DialogInterface.BUTTON_POSITIVE);
        String shared = detail.getString(R.string.ack_mission_shared);
        waitFor(() -> shared.equals(toast()));

        // Reopening the dialog shows the chosen user as checked; 1 - bruno is the other of the two
        // rows and must stay unchecked.
        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_share));
        ListView again = waitForDialog(users, R.string.choose_users).getListView();
        assertTrue(again.isItemChecked(bruno));
        assertFalse(again.isItemChecked(1 - bruno));
    }

    @Test
    public void closingCompletesTheMissionAndShrinksItsMenu() throws Exception {
        login();
        Mission mission = mission("Closing patrol", true);
        postMission(mission);
        MissionDetailActivity detail = openMission(0);
        Menu menu = shadowOf(detail).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.mission_close));

        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_close));
        press(DialogInterface.BUTTON_POSITIVE);
        String closed = detail.getString(R.string.mission_closed);
        waitFor(() -> closed.equals(toast()));

        assertEquals(Mission.ProgressStatus.COMPLETE, reloaded(mission).getProgressStatus());
        menu = shadowOf(detail).getOptionsMenu();
        for (int item : new int[] {R.id.mission_close, R.id.mission_edit, R.id.mission_share, R.id.mission_upload}) {
            assertNull(menu.findItem(item));
        }
        assertNotNull(menu.findItem(R.id.mission_delete_resources));
        assertEquals(Mission.ProgressStatus.COMPLETE.getProgress(detail),
                ((TextView) detail.findViewById(R.id.mission_detail_status)).getText().toString());
    }

    @Test
    public void closingOfflineOnlyWarnsAndAMissionUnknownToTheServerStaysOpen() throws Exception {
        login();
        Mission mission = mission("Never sent", true);
        MissionDetailActivity detail = openMission(0);
        ConnectivityManager network = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = network.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // Clearing the mobile network info makes the app see itself as offline; the original info
        // is kept so it can be restored.
        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);

        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_close));
        AlertDialog warning = dialog();
        // Offline, close only shows a warning, and confirming it does not close the mission.
        assertEquals(detail.getString(R.string.warning_close_mission_offline), shadowOf(warning).getMessage().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_close));
        press(DialogInterface.BUTTON_POSITIVE);
        String failed = detail.getString(R.string.failed_close_mission);
        // Compared by prefix, since the failure toast can carry more text after the fixed message.
        waitFor(() -> String.valueOf(toast()).startsWith(failed));

        // The server does not hold this mission, so closing fails: the status stays CREATE and the
        // close item remains.
        assertEquals(Mission.ProgressStatus.CREATE, reloaded(mission).getProgressStatus());
        assertNotNull(shadowOf(detail).getOptionsMenu().findItem(R.id.mission_close));
    }

    @Test
    public void sharingFailsWhenTheServerRefusesOrTheLoginIsGone() throws Exception {
        login();
        Mission mission = mission("Shared patrol", true);
        postMission(mission);
        MissionDetailActivity detail = openMission(0);
        String failed = detail.getString(R.string.failed_mission_shared);

        // the stand-in answers 404 for a mission it does not hold
        new MissionDetailFragment.ShareMission(detail, new Mission("Never sent", null, System.currentTimeMillis()))
                .execute(Arrays.asList("bruno.nkoulou@example.org"));
        waitFor(() -> failed.equals(toast()));

        // Reset so that the next wait needs a new toast rather than seeing the previous failure.
        ShadowToast.reset();
        assertTrue(shadowOf(detail).clickMenuItem(R.id.mission_share));
        waitForDialog(null, R.string.choose_users);
        // Logging out between showing the users and confirming makes the share fail with the same
        // toast.
        SharedPreferencesManager.getInstance(app()).logout(); // the stored login ends while the users are shown
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> failed.equals(toast()));
    }
}
