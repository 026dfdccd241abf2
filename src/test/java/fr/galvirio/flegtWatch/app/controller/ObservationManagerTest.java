/*
 * Checks that observations are saved, edited and reloaded newest first with their flags, resource
 * and mission link, and that volumes and removal handle both the observation file and its resource
 * file. Observations are created through the shared test helpers, and clearSingletons forces a
 * fresh manager to read back from disk. Volumes are checked at three levels: one observation, all
 * observations of a mission, and the mission's total including its own file.
 */
package fr.galvirio.flegtWatch.app.controller;

import static fr.galvirio.flegtWatch.app.view.fragment.ObservationTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;

public class ObservationManagerTest extends AppTestCase {

    /**
     * The application is taken once, when each test instance is built.
     */
    private final Application app = app();

    @Test
    public void savedAndEditedObservationsReloadNewestFirst() throws Exception {
        Observation note = saveObservation("Old note", T0, "text/plain", null, null);
        Observation audio = saveObservation("Saw", T0 + DAY, "audio/3gpp", "abcde", "m1");
        audio.setUploaded(true);
        audio.setCompressed(true);
        audio.setTitle("Saw again");
        // Clearing the comment checks that a null value survives the write and the reload.
        note.setComment(null);
        assertTrue(ObservationManager.getInstance(app).edit(audio));
        assertTrue(ObservationManager.getInstance(app).edit(note));

        clearSingletons();
        // The audio observation is dated a day after the note, so it comes first in newest-first
        // order.
        List<Observation> loaded = ObservationManager.getInstance(app).getObservations();
        assertEquals(2, loaded.size());
        Observation first = loaded.get(0);
        assertEquals(audio.getObsId(), first.getObsId());
        assertEquals("Saw again", first.getTitle());
        assertEquals("m1", first.getMissionId());
        assertTrue(first.isUploaded() && first.isCompressed());
        assertEquals("audio/3gpp", first.getResource().getMimeType());
        assertEquals(audio.getResource().getPath(), first.getResource().getPath());
        assertEquals(48.1, first.getLatitude(), 0);
        Observation second = loaded.get(1);
        assertEquals("Old note", second.getTitle());
        assertNull(second.getComment());
        assertNull(second.getMissionId());
        assertEquals("text/plain", second.getResource().getMimeType());
    }

    @Test
    public void volumesCountTheFileAndResourceAndRemovalDeletesBoth() throws Exception {
        Mission mission = saveMission("Survey", T0);
        File missionFile = new File(app.getFilesDir(), "LOCAL_MISSION/MISSION_" + T0);
        Observation saw = saveObservation("Saw", T0 + DAY, "audio/3gpp", "abcde", mission.getMissionId());
        Observation note = saveObservation("Note", T0 + 2 * DAY, "text/plain", null, mission.getMissionId());
        saveObservation("Elsewhere", T0 + 3 * DAY, "audio/3gpp", "abcdefgh", null);
        ObservationManager om = ObservationManager.getInstance(app);
        File resource = new File(saw.getResource().getPath().getPath());

        // The saw's resource holds the five characters "abcde", so its volume is its own file
        // length plus 5.
        long sawVolume = observationFile(T0 + DAY).length() + 5;
        assertEquals(sawVolume, (long) om.getVolume(saw));
        // The text note has no resource and counts only its file, and "Elsewhere" has no mission,
        // so it stays out of the mission's total.
        long total = sawVolume + observationFile(T0 + 2 * DAY).length();
        assertEquals(total, (long) om.getVolume(mission));
        assertEquals(2, om.getVolumePerObs(mission.getMissionId()).size());
        // A mission's volume is its own file plus the volumes of its observations.
        assertEquals(missionFile.length() + total, mission.getVolume());

        // Removal deletes the observation file and its resource, and the mission's volume drops by
        // the same amount at once.
        om.remove(saw);
        assertFalse(observationFile(T0 + DAY).exists());
        assertFalse(resource.exists());
        assertEquals(missionFile.length() + observationFile(T0 + 2 * DAY).length(), mission.getVolume());
        om.removeAll(Collections.singletonList(note));
        assertFalse(observationFile(T0 + 2 * DAY).exists());
        assertEquals(missionFile.length(), mission.getVolume());

        clearSingletons();
        // Only the observation without a mission is left on disk after both removals.
        List<Observation> loaded = ObservationManager.getInstance(app).getObservations();
        assertEquals(1, loaded.size());
        assertEquals("Elsewhere", loaded.get(0).getTitle());
    }

    @Test
    public void anObservationReadBackIsTheSameKeyAndTravelsInAnIntent() throws Exception {
        Observation obs = new Observation("obs-2", "Saw", T0, 2.5, 48.1, null, 0, null, "seen", false); // an id with an odd hash
        ObservationManager.getInstance(app).save(obs);
        clearSingletons();
        Observation back = ObservationManager.getInstance(app).getObservations().get(0);
        // The set lookup needs equals and hashCode to agree between the saved observation and the
        // reloaded one.
        assertTrue(new HashSet<>(Collections.singletonList(obs)).contains(back));
        // CONTENTS_FILE_DESCRIPTOR is 1, so an odd hash is the case where a wrong answer would
        // show; the Intent must still report no file descriptors.
        assertFalse(new Intent().putExtra("observation", back).hasFileDescriptors());
    }
}
