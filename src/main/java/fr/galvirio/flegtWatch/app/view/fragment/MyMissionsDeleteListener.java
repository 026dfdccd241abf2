package fr.galvirio.flegtWatch.app.view.fragment;

import android.content.DialogInterface;
import android.widget.CheckBox;

import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;

import java.util.List;
import java.util.Set;

/**
 * Carries what a delete-confirmation click needs and passes it to the fragment, together with the
 * dialog and the button that was pressed.
 */
public final class MyMissionsDeleteListener implements DialogInterface.OnClickListener {
    private final MyMissionsFragment fragment;
    private final CheckBox firstBox;
    private final ObservationManager observationManager;
    private final List firstList;
    private final CheckBox secondBox;
    private final Set selected;
    private final GPSTrackManager gpsTrackManager;
    private final CheckBox thirdBox;
    private final MapLayerManager mapLayerManager;
    private final List secondList;

    /**
     * The lists, set and check boxes are stored by reference, not copied, so the fragment sees
     * their state at click time.
     */
    public MyMissionsDeleteListener(MyMissionsFragment fragment, CheckBox chkReports, ObservationManager observationManager, List reports, CheckBox chkTracks, Set selected, GPSTrackManager gpsTrackManager, CheckBox chkGPXFiles, MapLayerManager mapLayerManager, List gpxFiles) {
        this.fragment = fragment;
        this.firstBox = chkReports;
        this.observationManager = observationManager;
        this.firstList = reports;
        this.secondBox = chkTracks;
        this.selected = selected;
        this.gpsTrackManager = gpsTrackManager;
        this.thirdBox = chkGPXFiles;
        this.mapLayerManager = mapLayerManager;
        this.secondList = gpxFiles;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Argument order must match deleteAssociatedResources: the reports box goes with
        // firstList, the tracks box with selected, the GPX box with secondList.
        fragment.deleteAssociatedResources(firstBox, observationManager, firstList, secondBox, selected, gpsTrackManager, thirdBox, mapLayerManager, secondList, dialog, which);
    }
}
