/*
 * Keeps recorded GPS tracks as one JSON file per track in an app-private directory, each named by
 * the mission id and track id joined with an underscore. saveTrack builds a Track with start and
 * stop dates from a time-keyed map of locations and writes it, while edit rewrites the file of a
 * track that already exists. Every mission-level read, delete or size query starts from
 * findByMissionId, which collects the mission's files by name prefix. Reads either parse a whole
 * Track or pull out only its coordinates. One shared instance created by getInstance holds the
 * directory path.
 */
package fr.galvirio.flegtWatch.app.controller;

import android.app.Application;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Track;
import fr.galvirio.flegtWatch.app.model.TrackPoint;
import fr.galvirio.flegtWatch.app.utils.LonLat;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GPSTrackManager {
    /**
     * Shared instance, created lazily by getInstance.
     */
    private static GPSTrackManager instance = null;
    private final Application application;
    private final String absolutePath;
    private final String trackDirectory = "GPS_TRACK";
    private static final Charset charset = Charset.forName("UTF-8");
    private static final String locationsKey = "locations", latitude = "latitude", longitude = "longitude";
    private GPSTrackManager(Application application) {
        super();
        this.application = application;
        // Tracks live under the app's internal files directory, so every method below reads and
        // writes the same folder.
        this.absolutePath = application.getFilesDir() + File.separator + trackDirectory;
        File folder = new File(application.getFilesDir() + File.separator + trackDirectory);
        // Created up front so later directory listings have a folder to scan.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }
    /**
     * The Application given on the first call fixes the storage directory; the argument is not
     * used on later calls.
     */
    public static GPSTrackManager getInstance(Application application) {
        if (instance == null) {
            instance = new GPSTrackManager(application);
        }
        return instance;
    }
    /**
     * A null track yields null, so edit returns false without touching disk.
     */
    private File findFile(Track track) {
        if (track == null) return null;
        // Returns the file whose name is missionId_trackId.
        String filename = track.getMissionId() + "_" + track.getTrackId();
        File directory = new File(absolutePath + File.separator);
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.getName().equals(filename)) {
                return file;
            }
        }
        return null;
    }
    /**
     * Matches on the name prefix missionId_, so every track file of the mission is included.
     */
    private List<File> findByMissionId(String missionId) {
        File directory = new File(absolutePath);
        List<File> files = new ArrayList<>();
        for(File f : directory.listFiles()) {
            // The underscore keeps missions apart: for mission "12", the file "12_5" matches but
            // "123_5" does not.
            if (f.getName().startsWith(missionId + "_")) {
                files.add(f);
            }
        }
        return files;
    }
    public List<List<LonLat>> getTracks(String missionId) {
        List<List<LonLat>> tracks = new ArrayList<>();
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            // A file that cannot be parsed still adds an entry here, because getTrack returns an
            // empty or partial list rather than null.
            if (file != null) {
                List<LonLat> track = getTrack(file);
                tracks.add(track);
            }
        }
        return tracks;
    }
    public List<Track> getFullTracks(String missionId) {
        List<Track> tracks = new ArrayList<>();
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            if (file != null) {
                Track track = readFile(file);
                // Unreadable files make readFile return null and are skipped, so the result can be
                // shorter than the file count.
                if (track != null) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }
    public List<Track> getTracksNotUploaded(String missionId) {
        List<Track> tracks = new ArrayList<>();
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            if (file != null) {
                Track track = readFile(file);
                // Only tracks still flagged as not uploaded are kept.
                if (track != null && !track.isUploaded()) {
                    tracks.add(track);
                }
            }
        }
        return tracks;
    }
    public Map<Track, Long> getVolumePerTrack(String missionId) {
        // The TreeMap orders keys by Track.sortByDateDesc, so two tracks that the comparator
        // treats as equal share one entry, and the later file's size replaces the earlier one.
        Map<Track, Long> map = new TreeMap<>(Track.sortByDateDesc);
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            if (file != null) {
                Track track = readFile(file);
                if (track != null) {
                    // The value is the file's size on disk in bytes, not a point count.
                    map.put(track, file.length());
                }
            }
        }
        return map;
    }
    public void saveTrack(TreeMap<Long, Location> locations, Mission mission) {
        // An empty map creates no track and no file.
        if (locations.isEmpty()) return;
        Track track = new Track(mission.getMissionId());
        // Sentinels that the first point always replaces; for times 1000, 3000, 2000 the loop ends
        // with start 1000 and stop 3000.
        long dateStart = Long.MAX_VALUE;
        long dateStop = Long.MIN_VALUE;
        for(Location location : locations.values()) {
            long time = location.getTime();
            if (time < dateStart) dateStart = time;
            if (time > dateStop) dateStop = time;
            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            double altitude = location.getAltitude();
            float horizontalAcc = location.getAccuracy();
            float verticalAcc = 0F;
            // Vertical accuracy is only read on API 26 (O) and later; on older devices it stays 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                verticalAcc = location.getVerticalAccuracyMeters();
            }
            track.addPoint(
                    new TrackPoint(
                            time,
                            longitude,
                            latitude,
                            altitude,
                            horizontalAcc,
                            verticalAcc
                    )
            );
        }
        track.setDateStart(dateStart);
        track.setDateStop(dateStop);
        writeFile(track, mission);
    }
    /**
     * Opening the FileOutputStream replaces any existing file of the same name. JSON and IO errors
     * are logged, not thrown.
     */
    private void writeFile(Track track, Mission mission) {
        try {
            JSONObject jsonObject = track.toJSONObject(false, false);
            File file = new File(absolutePath + File.separator + track.getMissionId() + "_" + track.getTrackId());
            try (
                FileOutputStream fos = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
                BufferedWriter bw = new BufferedWriter(osw);
            ) {
                bw.write(jsonObject.toString());
            } catch (IOException e) {
                Log.e(
                        "MainActivity",
                        "Can not write file " + file.getName(),
                        e
                );
            }
            // The volume is refreshed even when the write failed
            MissionManager.getInstance(application).notifyVolumeChanged(mission);
        } catch (JSONException e) {
            Log.e(
                    "MainActivity",
                    "Can not write convert track " + track + " to JSONObject",
                    e
            );
        }
    }
    /**
     * Returns true only when the JSON was built, written and the streams closed; a null file, a
     * JSONException or an IOException all give false.
     */
    private boolean writeFile(File file, Track track) {
        if (file == null) return false;
        try {
            JSONObject jsonObject = track.toJSONObject(false, false);
            try (
                FileOutputStream fos = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(fos, charset);
                BufferedWriter bw = new BufferedWriter(osw);
            ) {
                bw.write(jsonObject.toString());
                // If closing a stream throws, the catch below takes over and the method returns
                // false despite this return.
                return true;
            } catch (IOException e) {
                Log.e(
                        "MainActivity",
                        "Can not write file " + file.getName(),
                        e
                );
            }
        } catch (JSONException e) {
            Log.e(
                    "MainActivity",
                    "Can not write convert track " + track + " to JSONObject",
                    e
            );
        }
        return false;
    }
    /**
     * Returns the parsed Track, or null after logging when the file cannot be read or parsed.
     */
    private Track readFile(File file) {
        try (
            FileInputStream fis =  new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, charset);
            BufferedReader br = new BufferedReader(isr);
        ) {
            StringBuilder sb = new StringBuilder();
            String line;
            // Lines are joined without separators, which is enough for JSON because the parser
            // ignores whitespace between tokens.
            while((line = br.readLine()) != null) {
                sb.append( line );
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            return Track.fromJSONObject(jsonObject);
        } catch (IOException | JSONException e) {
            Log.e(
                    "MainActivity",
                    "Can not read file " + file.getName(),
                    e
            );
        }
        return null;
    }
    /**
     * Reads only the coordinates of the "locations" array, as lon/lat pairs in stored order,
     * without building a Track.
     */
    private List<LonLat> getTrack(File file) {
        List<LonLat> track = new ArrayList<>();
        try (
            FileInputStream fis =  new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis, charset);
            BufferedReader br = new BufferedReader(isr);
        ) {
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = br.readLine()) != null) {
                sb.append( line );
            }
            JSONObject jsonObject = new JSONObject(sb.toString());
            JSONArray jsonArray = jsonObject.getJSONArray(locationsKey);
            for (int i = 0; i < jsonArray.length(); ++i) {
                JSONObject coord = jsonArray.getJSONObject(i);
                LonLat lonLat =
                        new LonLat(
                                coord.getDouble(longitude),
                                coord.getDouble(latitude)
                        );
                track.add(lonLat);
            }
        } catch (IOException | JSONException e) {
            // On failure the points read before the error are still returned, so callers may
            // receive an empty or partial list.
            Log.e(
                    "MainActivity",
                    "Can not read file " + file.getName(),
                    e
            );
        }
        return track;
    }
    /**
     * Deletes every file whose name has the mission's prefix, whatever its upload state.
     */
    public void removeAll(String missionId) {
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            file.delete();
        }
    }
    public void removeAll(String missionId, List<Track> tracks) {
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            for(Track track : tracks) {
                // Each file name is checked against every given track, so a track of mission "7"
                // with id "3" deletes only "7_3".
                if (file.getName().equals(track.getMissionId() + "_" + track.getTrackId())) {
                    file.delete();
                }
            }
        }
    }
    /**
     * Total size in bytes of the mission's track files; 0 when it has none.
     */
    public long getVolume(String missionId) {
        long volume = 0;
        List<File> files = findByMissionId(missionId);
        for(File file : files) {
            volume += file.length();
        }
        return volume;
    }
    /**
     * Only rewrites a file that already exists; when the track has no file, nothing is created and
     * false is returned.
     */
    public boolean edit(Track track, Mission mission) {
        File file = findFile(track);
        return file != null && writeFile(file, track);
    }
}
