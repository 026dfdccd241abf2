/*
 * Static helpers that put test data on disk through the app's own managers (missions,
 * observations, two-fix GPS tracks and a single map tile) and find views for gestures. Because the
 * data goes through the managers, the files land where the screens read them. Every helper that
 * saves data calls app(), so it needs the running test application. A recursive walk of the
 * window's view tree locates a visible action-bar item by menu id and clicks it.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.AppTestCase.*;

import android.app.Activity;
import android.location.Location;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;

/** Missions, observations, tracks and layers saved through the app's managers, and view gestures. */
public final class MissionsTestSupport {

    private MissionsTestSupport() { }

    /** A mission saved by MissionManager; a non-null owner makes it a shared mission. */
    public static Mission mission(String title, long date, String owner, String maId, String maTitle) {
        Mission mission = new Mission(title, owner, date);
        mission.setMonitoredAreaId(maId);
        mission.setMonitoredAreaTitle(maTitle);
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    /**
     * Like mission(), but it sets the status and upload flag used by menu tests and leaves the
     * area unset.
     */
    public static Mission saved(String title, long date, String owner, Mission.ProgressStatus status, boolean uploaded) {
        Mission mission = new Mission(title, owner, date);
        mission.setStatus(status);
        mission.setUploaded(uploaded);
        MissionManager.getInstance(app()).save(mission);
        return mission;
    }

    public static List<String> titlesOf(List<Mission> missions) {
        List<String> titles = new ArrayList<>();
        for (Mission m : missions) titles.add(m.getTitle());
        return titles;
    }

    public static Observation observation(String title, long date, Mission mission) {
        // Fixed coordinates and no media; a null mission leaves the observation unattached.
        Observation obs = new Observation(title, date, 2.35, 48.85, null, 0, null, "seen", false);
        obs.setMissionId(mission == null ? null : mission.getMissionId());
        ObservationManager.getInstance(app()).save(obs);
        return obs;
    }

    /** A GPS track of two fixes recorded for the mission, saved by GPSTrackManager. */
    public static void track(Mission mission, long start) {
        TreeMap<Long, Location> fixes = new TreeMap<>();
        // Two fixes one second apart; i / 100.0 gives longitudes 2.35 and 2.36.
        for (int i = 0; i < 2; i++) {
            Location l = new Location("gps");
            l.setTime(start + i * 1000);
            l.setLongitude(2.35 + i / 100.0);
            l.setLatitude(48.85);
            fixes.put(l.getTime(), l);
        }
        GPSTrackManager.getInstance(app()).saveTrack(fixes, mission);
    }

    /** One OSM tile of the mission, where the tile download puts it. */
    public static File tile(Mission mission) throws Exception {
        MapLayerManager layers = MapLayerManager.getInstance(app());
        layers.createOSMDir(mission.getMissionId());
        // The tile sits two folders down in the mission's OSM directory; its 700 zero bytes give
        // the size the tests expect.
        File dir = new File(layers.getOSMDirectory(mission.getMissionId()), "3/4");
        dir.mkdirs();
        File tile = new File(dir, "2.png");
        try (FileOutputStream out = new FileOutputStream(tile)) {
            out.write(new byte[700]);
        }
        return tile;
    }

    public static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.mission_list);
    }

    public static List<String> titles(RecyclerView list) {
        return rowTexts(list, R.id.mission_title);
    }

    /** Clicks the item with that id in the action mode bar. */
    public static void clickActionItem(Activity activity, int id) {
        // Searches the whole window, so items in an action mode bar are found as well as those in
        // the toolbar.
        View item = find(activity.getWindow().getDecorView(), id);
        if (item == null) throw new AssertionError("no action item");
        item.performClick();
        // Idles after the click so that the action's effects are visible to the caller.
        idle();
    }

    private static View find(View view, int id) {
        // Only shown items match, so a hidden item with the same id elsewhere is skipped.
        if (view instanceof ActionMenuItemView && view.isShown()
                && ((ActionMenuItemView) view).getItemData().getItemId() == id)
            return view;
        // Depth first; the first match found is returned and null means no match anywhere below.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        return null;
    }
}
