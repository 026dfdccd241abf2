/*
 * Checks that GPS fixes saved as tracks for a mission read back sorted by time with their
 * coordinates, altitude and accuracies, carry an upload flag that edit persists, and stay separate
 * from other missions' tracks. The first test saves fixes out of order plus a one-point track for
 * a second mission, then walks one mission's tracks through reading, volume, marking uploaded and
 * removal. The second test uses mission ids where one is a prefix of the other and drops an empty
 * file into the track folder, which must not appear as a track.
 */
package fr.galvirio.flegtWatch.app.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Track;
import fr.galvirio.flegtWatch.app.model.TrackPoint;
import fr.galvirio.flegtWatch.app.utils.LonLat;

public class GPSTrackManagerTest extends AppTestCase {

    @Test
    public void savedTrackReadsBackInTimeOrderAndKeepsItsUploadState() {
        Application app = app();
        Mission mission = new Mission("Tracked", null, 1700000000000L);
        MissionManager.getInstance(app).save(mission);
        Mission other = new Mission("Other", null, 1700000001000L);
        MissionManager.getInstance(app).save(other);
        GPSTrackManager tracks = GPSTrackManager.getInstance(app);
        String id = mission.getMissionId();

        TreeMap<Long, Location> fixes = new TreeMap<>();
        // The TreeMap sorts by key, so the fixes given as 3000, 1000, 2000 reach saveTrack in the
        // order 1000, 2000, 3000.
        for (long time : new long[] {3000, 1000, 2000}) fixes.put(time, fix(time));
        tracks.saveTrack(fixes, mission);
        tracks.saveTrack(new TreeMap<>(), mission); // an empty track writes nothing
        // headMap(2000L) keeps only the key 1000, so the other mission gets a one-point track that
        // must not leak into this mission's results.
        tracks.saveTrack(new TreeMap<>(fixes.headMap(2000L)), other);

        List<List<LonLat>> lines = tracks.getTracks(id);
        assertEquals(1, lines.size());
        // fix() sets longitude to 15 + time / 10000, so times 1000, 2000 and 3000 give 15.1, 15.2
        // and 15.3, in time order.
        assertEquals("[15.1, 15.2, 15.3]", lines.get(0).stream().map(LonLat::getLongitude).toList().toString());
        Track track = tracks.getTracksNotUploaded(id).get(0);
        // The track's start and stop are the first and last fix times, 1000 and 3000.
        assertEquals(1000, track.getDateStart());
        assertEquals(3000, track.getDateStop());
        TrackPoint first = track.getTrackPoints().get(0);
        // The first point is the fix at time 1000: latitude 2 + 0.1 = 2.1 and altitude 500 + 1000
        // / 100 = 510, with the fixed accuracies 4 and 6.
        assertEquals(2.1, first.getLatitude(), 0);
        assertEquals(510, first.getAltitude(), 0);
        assertEquals(4, first.gethAccuracy(), 0);
        assertEquals(6, first.getvAccuracy(), 0);
        assertTrue(tracks.getVolume(id) > 0);
        assertTrue(mission.getVolume() > tracks.getVolume(id)); // the mission's volume counts its track

        track.setUploaded(true);
        // edit writes the uploaded flag back, so the track drops out of the not-uploaded list
        // while the other mission's track stays in its own.
        assertTrue(tracks.edit(track, mission));
        assertTrue(tracks.getTracksNotUploaded(id).isEmpty());
        assertEquals(1, tracks.getTracksNotUploaded(other.getMissionId()).size());
        tracks.removeAll(id, tracks.getFullTracks(id));
        assertTrue(tracks.getTracks(id).isEmpty());
        assertEquals(1, tracks.getTracks(other.getMissionId()).size());
    }

    @Test
    public void aMissionKeepsToItsOwnTracksAndSkipsAnUnreadableOne() throws Exception {
        Application app = app();
        // The id "17" is a prefix of "170", so lookups and removals by "17" must not match the
        // files of "170".
        Mission first = new Mission("17", "First", null, 1700000000000L);
        Mission tenth = new Mission("170", "Tenth", null, 1700000001000L);
        MissionManager.getInstance(app).save(first);
        MissionManager.getInstance(app).save(tenth);
        GPSTrackManager tracks = GPSTrackManager.getInstance(app);
        TreeMap<Long, Location> fixes = new TreeMap<>();
        for (long time : new long[] {1000, 2000}) fixes.put(time, fix(time));
        tracks.saveTrack(fixes, first);
        tracks.saveTrack(fixes, tenth);

        assertEquals(1, tracks.getFullTracks("17").size());
        tracks.removeAll("17");
        assertEquals(1, tracks.getTracks("170").size());

        // An empty file named after a track of mission "170" is added by hand, and the count
        // staying at 1 shows it is skipped rather than read or counted.
        new FileOutputStream(new File(app.getFilesDir(), "GPS_TRACK/170_" + "0".repeat(32))).close();
        assertEquals(1, tracks.getTracksNotUploaded("170").size());
    }

    /**
     * Derives every value from the time so that each point differs and can be checked by hand, for
     * example time 2000 gives longitude 15.2, latitude 2.2 and altitude 520.
     */
    private static Location fix(long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setTime(time);
        location.setLongitude(15 + time / 10000.0);
        location.setLatitude(2 + time / 10000.0);
        location.setAltitude(500 + time / 100.0);
        location.setAccuracy(4);
        location.setVerticalAccuracyMeters(6);
        return location;
    }
}
