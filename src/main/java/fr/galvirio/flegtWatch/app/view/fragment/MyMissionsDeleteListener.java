/*
 * Serves as the click handler for a dialog on the my-missions screen. When a button is clicked, it
 * passes every stored value, plus the dialog and the pressed button, to the fragment's
 * deleteAssociatedResources. The constructor only stores references, so the caller keeps ownership
 * of the state and the fragment does the actual work.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.content.DialogInterface;
import android.widget.CheckBox;

import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;

import java.util.List;
import java.util.Set;

public final class MyMissionsDeleteListener implements DialogInterface.OnClickListener {
    private final MyMissionsFragment fragment;
    /**
     * The checkboxes are kept as views rather than booleans, so the fragment sees their checked
     * state at click time, not at construction.
     */
    private final CheckBox checkObservations;
    private final ObservationManager observationManager;
    private final List<Observation> obsToDelete;
    private final CheckBox checkTracks;
    private final Set<String> missionIds;
    private final GPSTrackManager gpsTrackManager;
    private final CheckBox checkMapData;
    private final MapLayerManager mapLayerManager;
    private final List<Mission> missions;

    /**
     * The lists and the set are stored as given, not copied, so any change the caller makes to
     * them before the click reaches the fragment.
     */
    public MyMissionsDeleteListener(MyMissionsFragment fragment, CheckBox checkObservations, ObservationManager observationManager, List<Observation> obsToDelete, CheckBox checkTracks, Set<String> missionIds, GPSTrackManager gpsTrackManager, CheckBox checkMapData, MapLayerManager mapLayerManager, List<Mission> missions) {
        this.fragment = fragment;
        this.checkObservations = checkObservations;
        this.observationManager = observationManager;
        this.obsToDelete = obsToDelete;
        this.checkTracks = checkTracks;
        this.missionIds = missionIds;
        this.gpsTrackManager = gpsTrackManager;
        this.checkMapData = checkMapData;
        this.mapLayerManager = mapLayerManager;
        this.missions = missions;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Argument order must match deleteAssociatedResources.
        fragment.deleteAssociatedResources(checkObservations, observationManager, obsToDelete, checkTracks, missionIds, gpsTrackManager, checkMapData, mapLayerManager, missions, dialog, which);
    }
}
