/*
 * Lets the user pick which observations, tracks and map layers of a mission to delete, showing the
 * space each one takes. onPreExecute shows a placeholder dialog with spinners, and doInBackground
 * asks the observation, track and map layer managers for per-item volumes of the mission.
 * onPostExecute then swaps the placeholder for a dialog with one checkbox per item, all checked at
 * first, and each checkbox adds or removes its item in one of three removal lists. The Yes button
 * hands those lists to the managers and then refreshes the calling fragment; when no volumes come
 * back, a plain message dialog is shown instead.
 */
package fr.galvirio.flegtWatch.app.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Track;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asynchronously compute resource volumes for a mission, and allow removal according to the user choice.
 */
public class DeleteResourcesTask extends AsyncTask<Void, Void, Void> {

    /**
     * {@link GPSTrackManager} instance used to do all track stuffs.
     */
    private final GPSTrackManager trackManager;

    /**
     * {@link MapLayerManager} instance used to do all raster and vector stuffs.
     */
    private final MapLayerManager mapLayerManager;

    /**
     * {@link ObservationManager} instance used to do all observation stuffs.
     */
    private final ObservationManager observationManager;

    /**
     * Dialog to set as FOREGROUND onPreExecute and swap with real
     * dialog onPostExecute.
     */
    private AlertDialog preExecuteAlertDialog;

    /**
     * {@link #observations} local list to remove if we are sure.
     */
    private final List<Observation> obsToRemove = new ArrayList<>();

    /**
     * {@link #tracks} local list to remove if we are sure.
     */
    private final List<Track> trackToRemove = new ArrayList<>();

    /**
     * Held weakly so the screen can be collected while the background work runs; every use goes
     * through get(), which returns null once the screen is gone.
     */
    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    /**
     * List all observations for current mission.
     */
    private Map<Observation, Long> observations;

    /**
     * List all tracks for current mission.
     */
    private Map<Track, Long> tracks;

    /**
     * Key is layer name. Value = volume.
     */
    private Map<String, Long> volumeDetail;

    /**
     * Names of the layers of the current mission selected for removal.
     */
    private List<String> layerNames;

    /**
     * Use it to remove all observations, tracks, vectorLayers and rasterLayers.
     */
    private final Mission mission;

    /**
     * Instantiate a new {@link DeleteResourcesTask}.
     *
     * @param activity calling fragment activity.
     * @param fragment calling fragment.
     * @param mission  mission to get all resources from for deletion
     */
    public DeleteResourcesTask(Activity activity, Fragment fragment, Mission mission) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
        // The managers are obtained from the Application, not from the activity itself.
        this.trackManager = GPSTrackManager.getInstance(activity.getApplication());
        this.mapLayerManager = MapLayerManager.getInstance(activity.getApplication());
        this.observationManager = ObservationManager.getInstance(activity.getApplication());
        // These start as empty collections so the fields are non-null until doInBackground
        // replaces the maps with the managers' results; the null checks in onPostExecute cover a
        // manager returning null.
        this.observations = new HashMap<>();
        this.tracks = new HashMap<>();
        this.volumeDetail = new HashMap<>();
        this.layerNames = new ArrayList<>();
        this.mission = mission;
    }

    @Override
    protected void onPreExecute() {
        // The placeholder reuses the final dialog layout with its three spinners visible. Its
        // buttons carry no listener, so either one simply closes it.
        final View view = fragment.get().getLayoutInflater().inflate(R.layout.delete_resources_dialog, null);
        ((ProgressBar) view.findViewById(R.id.progressBar1)).setVisibility(View.VISIBLE);
        ((ProgressBar) view.findViewById(R.id.progressBar2)).setVisibility(View.VISIBLE);
        ((ProgressBar) view.findViewById(R.id.progressBar3)).setVisibility(View.VISIBLE);

        final AlertDialog.Builder builder1 = new AlertDialog.Builder(activity.get());
        builder1.setTitle(R.string.delete_resources)
                .setView(view)
                .setPositiveButton(R.string.yes, null)
                .setNeutralButton(R.string.cancel, null);
        preExecuteAlertDialog = builder1.create();
        preExecuteAlertDialog.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Runs off the UI thread; each query is keyed by the mission id and replaces the map built
        // in the constructor.
        observations = observationManager.getVolumePerObs(mission.getMissionId());
        tracks = trackManager.getVolumePerTrack(mission.getMissionId());
        volumeDetail = mapLayerManager.getVolumeDetail(mission.getMissionId());
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // The screen may be gone while the volumes were computed: then there is nothing to show.
        if (fragment.get() == null || activity.get() == null || activity.get().isFinishing()) {
            return;
        }
        // validate removal by the user
        final View view = fragment.get().getLayoutInflater().inflate(R.layout.delete_resources_dialog, null);
        final LinearLayout obsLayout = view.findViewById(R.id.obs_layout);
        final LinearLayout trackLayout = view.findViewById(R.id.track_layout);
        final LinearLayout layerLayout = view.findViewById(R.id.layer_layout);

        // observation resources
        boolean hasResources = false;
        if (observations != null && !observations.isEmpty()) {
            // Checkboxes appear in the iteration order of the map the manager returned.
            for (final Observation observation : observations.keySet()) {
                final CheckBox checkBox = new CheckBox(activity.get());
                final Long aLong = observations.get(observation);
                checkBox.setText(String.format("%s (%s)", observation.getTitle(), Tools.stringifyVolume(activity.get(), aLong)));
                // Uploaded observations are drawn bold italic in the dark primary colour so they
                // stand out from the rest.
                if (observation.isUploaded()) {
                    checkBox.setTextColor(ContextCompat.getColor(activity.get(), R.color.colorPrimaryDark));
                    checkBox.setTypeface(checkBox.getTypeface(), Typeface.BOLD_ITALIC);
                }
                // The listener is attached before setChecked(true) so that checking fires it and
                // puts the item in the removal list. Swapping the two lines would show the box
                // checked while leaving the item out of the list.
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        obsToRemove.add(observation);
                    } else {
                        obsToRemove.remove(observation);
                    }
                });
                checkBox.setChecked(true);
                obsLayout.addView(checkBox);
            }
            hasResources = true;
        } else {
            // A null or empty result hides both the section's layout and its label.
            obsLayout.setVisibility(View.GONE);
            view.findViewById(R.id.obs_label).setVisibility(View.GONE);
        }

        // track resources
        if (tracks != null && !tracks.isEmpty()) {
            for (final Track track : tracks.keySet()) {
                final String volume = Tools.stringifyVolume(activity.get(), tracks.get(track));
                final String dateStartAsString = Tools.getDateAsString(activity.get(), track.getDateStart());
                final String dateEndAsString = Tools.getDateAsString(activity.get(), track.getDateStop());
                final CheckBox checkBox = new CheckBox(activity.get());
                // Tracks are labelled by their formatted start and stop dates followed by the
                // volume in parentheses.
                checkBox.setText(String.format("%s - %s (%s)", dateStartAsString, dateEndAsString, volume));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        trackToRemove.add(track);
                    } else {
                        trackToRemove.remove(track);
                    }
                });
                checkBox.setChecked(true);
                trackLayout.addView(checkBox);
            }
            hasResources = true;
        } else {
            trackLayout.setVisibility(View.GONE);
            view.findViewById(R.id.track_label).setVisibility(View.GONE);
        }

        // layer resource
        if (volumeDetail != null && !volumeDetail.isEmpty()) {
            // Keys here are layer names, so removal later goes by name within the mission.
            for (final String name : volumeDetail.keySet()) {
                final String layerNameWithVolume = String.format("%s (%s)", name, Tools.stringifyVolume(activity.get(), volumeDetail.get(name)));
                final CheckBox checkBox = new CheckBox(activity.get());
                checkBox.setText(layerNameWithVolume);
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                    if (isChecked) {
                        layerNames.add(name);
                    } else {
                        layerNames.remove(name);
                    }
                });
                checkBox.setChecked(true);
                layerLayout.addView(checkBox);
            }
            hasResources = true;
        } else {
            layerLayout.setVisibility(View.GONE);
            view.findViewById(R.id.map_label).setVisibility(View.GONE);
        }

        ((ProgressBar) view.findViewById(R.id.progressBar1)).setVisibility(View.GONE);
        ((ProgressBar) view.findViewById(R.id.progressBar2)).setVisibility(View.GONE);
        ((ProgressBar) view.findViewById(R.id.progressBar3)).setVisibility(View.GONE);

        // True when at least one of the three sections had entries.
        if (hasResources) {
            // One listener serves both buttons but acts only on Yes; Cancel just closes the dialog
            // and removes nothing.
            final DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                if (which == AlertDialog.BUTTON_POSITIVE) {
                    // Delete everything !
                    if (obsToRemove != null) {
                        // Only items still checked are in these lists, because each uncheck took
                        // its item out.
                        observationManager.removeAll(obsToRemove);
                    }
                    if (trackToRemove != null) {
                        // Tracks are removed together with the mission id, while layers are
                        // removed one directory per selected name.
                        trackManager.removeAll(mission.getMissionId(), trackToRemove);
                    }
                    if (layerNames != null) {
                        for (String layerName : layerNames) {
                            mapLayerManager.removeLayerDir(mission.getMissionId(), layerName);
                        }
                    }
                    Toast.makeText(activity.get(), R.string.resources_deleted, Toast.LENGTH_SHORT).show();
                    // After removal the mission's volume change is reported. The fragment is then
                    // detached and re-attached, which rebuilds its view from the new data.
                    MissionManager.getInstance(activity.get().getApplication()).notifyVolumeChanged(mission);
                    // refresh fragment's UI
                    FragmentManager fragmentManager = fragment.get().getFragmentManager();
                    if (fragmentManager != null) {
                        fragmentManager.beginTransaction().detach(fragment.get()).attach(fragment.get()).commit();
                    }
                }
            };

            // The placeholder closes only now, so the spinners stay visible until the real dialog
            // replaces it.
            if (preExecuteAlertDialog != null) {
                preExecuteAlertDialog.dismiss();
            }
            final AlertDialog.Builder builder1 = new AlertDialog.Builder(activity.get());
            builder1.setTitle(R.string.delete_resources)
                    .setView(view)
                    .setPositiveButton(R.string.yes, onClickListener)
                    .setNeutralButton(R.string.cancel, onClickListener);
            final AlertDialog alertDialog = builder1.create();
            // Touching outside the dialog does not dismiss it, so a stray tap cannot close the
            // choice.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        } else {
            if (preExecuteAlertDialog != null) {
                preExecuteAlertDialog.dismiss();
            }
            final AlertDialog.Builder builder1 = new AlertDialog.Builder(activity.get());
            // Reached when all three results were null or empty; the user only gets a message with
            // OK.
            builder1.setMessage(R.string.no_resources_to_delete);
            builder1.setPositiveButton(android.R.string.ok, null);
            builder1.create().show();
        }
    }

    @Override
    protected void onCancelled() {
        // A cancelled task never reaches onPostExecute, so the placeholder is closed here.
        if (preExecuteAlertDialog != null) {
            preExecuteAlertDialog.dismiss();
        }
    }

}
