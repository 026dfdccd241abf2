/*
 * Checks how missions are saved to files, reloaded, edited and removed, and how the opened list is
 * built. Local missions and missions with a user id go to separate folders and separate lists.
 * Each test that reloads calls clearSingletons so that a fresh manager reads what was written to
 * disk instead of the objects still held in memory. Volumes are checked against the actual lengths
 * of the files the mission owns. Removal tests show which missions survive by their status and
 * upload flag.
 */
package fr.galvirio.flegtWatch.app.controller;

import static fr.galvirio.flegtWatch.app.view.fragment.MissionsTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;
import java.util.HashSet;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.LonLat;

public class MissionManagerTest extends AppTestCase {

    /**
     * Times are in milliseconds, and DAY is 24 × 60 × 60 × 1000; mission file names are built from
     * these times.
     */
    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;
    /**
     * A user id that makes a mission shared rather than local.
     */
    static final String BRUNO = "bruno.nkoulou@example.org";

    /**
     * Resolves a path relative to the app's files folder, where the managers keep their data.
     */
    static File file(String path) {
        return new File(app().getFilesDir(), path);
    }

    @Test
    public void savedMissionsReloadFromTheirFilesWithTheirVolumes() throws Exception {
        Mission mission = new Mission("River survey", null, T0);
        mission.setCheckList("boots");
        mission.setMonitoredAreaId("ma-dja");
        mission.setMonitoredAreaTitle("Dja North");
        mission.setTargetId("-1");
        mission.setTargetTitle("Drawn zone");
        // The polygon's last point repeats its first, which the string comparison after reloading
        // must keep.
        mission.setTargetPolygon(asList(new LonLat(12.6, 3.2), new LonLat(13.4, 3.2), new LonLat(12.6, 3.2)));
        mission.setStatus(Mission.ProgressStatus.PERFORM);
        mission.setUploaded(true);
        assertTrue(MissionManager.getInstance(app()).save(mission));
        mission("Shared survey", T0 + DAY, BRUNO, null, null);
        observation("Log pile", T0 + 5, mission);
        track(mission, T0 + 10);
        tile(mission);
        // The expected volume is the mission's own file, its one observation file and the single
        // track file, plus a fixed 700; the shared mission's files are not part of it.
        long files = file("LOCAL_MISSION/MISSION_" + T0).length() + file("OBSERVATION/OBS_" + (T0 + 5)).length()
                + file("GPS_TRACK").listFiles()[0].length() + 700;

        // Dropping the singletons makes the next getInstance read the saved files from scratch.
        clearSingletons();
        MissionManager manager = MissionManager.getInstance(app());
        assertEquals(asList("River survey"), titlesOf(manager.getMissions()));
        assertEquals(asList("Shared survey"), titlesOf(manager.getSharedMissions()));
        // Shared missions are written under SHARED_MISSION, named by their date like local ones.
        assertTrue(file("SHARED_MISSION/MISSION_" + (T0 + DAY)).exists());
        Mission back = manager.getMissions().get(0);
        assertEquals(mission.getMissionId(), back.getMissionId());
        assertNull(back.getUserId());
        assertEquals("boots", back.getCheckList());
        assertEquals("Dja North", back.getMonitoredAreaTitle());
        assertEquals("ma-dja", back.getMonitoredAreaId());
        assertEquals("Drawn zone", back.getTargetTitle());
        assertEquals(mission.getTargetPolygon().toString(), back.getTargetPolygon().toString());
        assertEquals(Mission.ProgressStatus.PERFORM, back.getProgressStatus());
        assertTrue(back.isUploaded());
        // The volume is recomputed on reload from the files on disk and must match the sum built
        // above.
        assertEquals(files, back.getVolume());
        assertEquals(BRUNO, manager.getSharedMissions().get(0).getUserId());
    }

    @Test
    public void editRewritesTheFileAndTheListedMissionOnly() throws Exception {
        Mission mission = mission("River survey", T0, null, null, null);
        Mission copy = mission.copy();
        copy.setTitle("River survey, day 2");
        copy.setStatus(Mission.ProgressStatus.RETURN);
        // edit looks up the listed mission by id and updates that object, which is why the
        // original reference shows the copy's title and status.
        assertTrue(MissionManager.getInstance(app()).edit(copy));
        assertEquals("River survey, day 2", mission.getTitle());
        assertEquals(Mission.ProgressStatus.RETURN, mission.getProgressStatus());
        // Editing a mission that was never saved fails and creates no file for it.
        assertFalse(MissionManager.getInstance(app()).edit(new Mission("Never saved", null, T0 + DAY)));
        assertFalse(file("LOCAL_MISSION/MISSION_" + (T0 + DAY)).exists());

        clearSingletons();
        Mission back = MissionManager.getInstance(app()).getMissions().get(0);
        assertEquals("River survey, day 2", back.getTitle());
        assertEquals(Mission.ProgressStatus.RETURN, back.getProgressStatus());
    }

    @Test
    public void removeKeepsUploadedLocalMissionsUntilComplete() {
        Mission draft = saved("Draft", T0, null, Mission.ProgressStatus.CREATE, false);
        Mission field = saved("In the field", T0 + DAY, null, Mission.ProgressStatus.PERFORM, true);
        Mission done = saved("Done", T0 + 2 * DAY, null, Mission.ProgressStatus.COMPLETE, true);
        Mission shared = saved("Shared", T0 + 3 * DAY, BRUNO, Mission.ProgressStatus.PERFORM, true);
        MissionManager manager = MissionManager.getInstance(app());
        // The outcome shows which missions removal keeps: the uploaded local mission still in the
        // PERFORM state stays, while the draft, the completed mission and the shared one are
        // removed.
        manager.removeAll(asList(draft, field, done));
        manager.remove(shared);
        // Removing the same uploaded, unfinished mission again still keeps it.
        manager.remove(field);

        assertEquals(asList("In the field"), titlesOf(manager.getMissions()));
        assertEquals(asList(), titlesOf(manager.getSharedMissions()));
        // Only the kept mission's file is left on disk, so removal deletes files as well as list
        // entries.
        assertEquals(asList("MISSION_" + (T0 + DAY)), asList(file("LOCAL_MISSION").list()));
        assertEquals(0, file("SHARED_MISSION").list().length);
    }

    @Test
    public void openedMissionsMergeLocalAndSharedNewestFirst() {
        saved("Old local", T0, null, Mission.ProgressStatus.PERFORM, false);
        saved("Closed", T0 + DAY, null, Mission.ProgressStatus.COMPLETE, true);
        saved("Shared", T0 + 2 * DAY, BRUNO, Mission.ProgressStatus.CREATE, false);
        saved("New local", T0 + 3 * DAY, null, Mission.ProgressStatus.RETURN, false);
        // The completed mission is left out, the shared one is merged with the local ones, and the
        // result is sorted by date from newest to oldest: T0 + 3 days, T0 + 2 days, T0.
        assertEquals(asList("New local", "Shared", "Old local"),
                titlesOf(MissionManager.getInstance(app()).getOpenedMissions()));
    }

    @Test
    public void aMissionReadBackIsTheSameKeyAndTravelsInAnIntent() throws Exception {
        Mission mission = new Mission("mission-2", "River survey", null, T0); // an id with an odd hash
        MissionManager.getInstance(app()).save(mission);
        clearSingletons();
        Mission back = MissionManager.getInstance(app()).getMissions().get(0);
        // equals and hashCode must agree between the saved object and the reloaded one for the set
        // lookup to succeed.
        assertTrue(new HashSet<>(asList(mission)).contains(back));
        // With CONTENTS_FILE_DESCRIPTOR equal to 1, an odd hash is the case this check guards: the
        // mission put in an Intent must still report no file descriptors.
        assertFalse(new Intent().putExtra("mission", back).hasFileDescriptors());
    }
}
