/*
 * Static helpers shared by the observation tests. They save observations and missions through the
 * app's managers, find and parse the JSON file an observation is stored in, and read the titles
 * shown in the observation list. The date keys both an observation's resource file and its stored
 * JSON, so each observation in a test needs its own date.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.AppTestCase.*;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;

/** Observations and missions saved through the app's managers, and gestures on the lists. */
public final class ObservationTestSupport {

    public static final long DAY = 86_400_000L;
    public static final long T0 = 1_600_000_000_000L;

    private ObservationTestSupport() {
    }

    /** Saves an observation; with content, its resource is a file of those bytes. */
    public static Observation saveObservation(String title, long date, String mime, String content, String missionId)
            throws Exception {
        // Without content the path stays null, so the observation has no resource.
        String path = null;
        if (content != null) {
            // The resource is named "res" plus the date with no extension, in the app's files dir.
            File file = new File(app().getFilesDir(), "res" + date);
            Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
            path = Uri.fromFile(file).toString();
        }
        // Every observation gets the same position (2.5, 48.1), a media id of 0 and the comment
        // "comment of " plus its title.
        Observation obs = new Observation(title, date, 2.5, 48.1, path, 0, mime, "comment of " + title, false);
        // A null missionId leaves the observation unattached.
        obs.setMissionId(missionId);
        ObservationManager.getInstance(app()).save(obs);
        return obs;
    }

    public static Mission saveMission(String title, long date) {
        Mission mission = new Mission(title, null, date);
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    /**
     * The path where the manager stores an observation, OBSERVATION/OBS_ followed by its date.
     */
    public static File observationFile(long date) {
        return new File(app().getFilesDir(), "OBSERVATION/OBS_" + date);
    }

    public static JSONObject observationJson(long date) throws Exception {
        // Reads the whole file as UTF-8 and parses it as one JSON object.
        return new JSONObject(new String(Files.readAllBytes(observationFile(date).toPath()), StandardCharsets.UTF_8));
    }

    public static List<String> shownTitles(RecyclerView rv) {
        // Reads each list row's obs_title text, in shown order.
        return rowTexts(rv, R.id.obs_title);
    }
}
