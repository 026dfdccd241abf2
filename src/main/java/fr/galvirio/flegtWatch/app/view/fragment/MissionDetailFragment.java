/*
 * Shows one mission in a fragment: a tab pager, a web map with the mission's target polygon or
 * monitored area, its GPS tracks and observation points, and an options menu whose items depend on
 * the mission's progress status, user id and upload state. The mission comes from MissionManager's
 * selected mission in onCreate, or from the saved state when the fragment is restored. Each menu
 * action starts its own flow: edit through EditMissionActivity and onActivityResult, close through
 * CloseMissionTask, delete with optional removal of local data, share through ListUser then
 * ShareMission, and upload by first making sure a monitored area is set and then choosing which
 * pending observations go to UploadService. The observations list is shared by the map, delete and
 * upload paths, and each of them refills it from storage before reading it.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Track;
import fr.galvirio.flegtWatch.app.recycler.adapter.MyViewPagerAdapter;
import fr.galvirio.flegtWatch.app.service.UploadService;
import fr.galvirio.flegtWatch.app.task.CloseMissionTask;
import fr.galvirio.flegtWatch.app.utils.DeleteResourcesTask;
import fr.galvirio.flegtWatch.app.utils.DownloadOffline;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.OLWebView;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.MapWebViewClient;
import fr.galvirio.flegtWatch.app.utils.net.MyRetrofit;
import fr.galvirio.flegtWatch.app.utils.net.RequestService;
import fr.galvirio.flegtWatch.app.utils.net.SharedPreferencesManager;
import fr.galvirio.flegtWatch.app.utils.net.URLConnectionWrapper;
import fr.galvirio.flegtWatch.app.view.activity.EditMissionActivity;
import fr.galvirio.flegtWatch.app.view.activity.MapActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class MissionDetailFragment extends Fragment {

    /**
     * Final, so only its contents change: setObservationsList clears and refills it, and initMap,
     * deleteAssociatedResources and preUploadChooseObs read it right after that refill.
     */
    private final ArrayList<Observation> observations = new ArrayList<>();
    /**
     * Stays null when onCreate ran without an activity and no saved state, or when no mission was
     * selected; the view, map and menu then stay empty.
     */
    Mission mission;
    /**
     * Read from resources in onCreate and used as the action bar title only when there is no
     * mission.
     */
    public String fragmentName;
    /**
     * Set only when onCreate runs with an activity, which is why the close and delete paths check
     * it for null before saving or removing.
     */
    MissionManager missionManager;
    /**
     * Created in onViewCreated only when a mission exists; while it is null, initMap refreshes
     * observations but draws nothing.
     */
    private OLWebView olWebView;
    private ViewPager viewPager;
    /**
     * Kept as a field because the download-tile action looks up the details tab fragment through
     * it.
     */
    private MyViewPagerAdapter myViewPagerAdapter;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        fragmentName = getResources().getString(R.string.details);

        if (getActivity() != null) {
            this.missionManager = MissionManager.getInstance(getActivity().getApplication());
            mission = missionManager.getSelected();

        }
        // Assigned after the manager lookup, so a restored fragment keeps the mission it saved
        // even when the manager now has a different selection.
        if (savedInstanceState != null) {
            mission = savedInstanceState.getParcelable("mission");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_mission_detail2, container, false);

        if(mission != null) {
            viewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
            myViewPagerAdapter = new MyViewPagerAdapter(getChildFragmentManager(), getActivity().getApplication());
            viewPager.setAdapter(myViewPagerAdapter);

            tabLayout = (TabLayout) rootView.findViewById(R.id.mission_tab_layout);
            // The true flag makes the tabs refresh when the adapter's data set changes.
            tabLayout.setupWithViewPager(viewPager, true);

            FloatingActionButton fab = rootView.findViewById(R.id.go_field_fab);

            // A completed mission cannot go back to the field, so its button is hidden; for any
            // other status the button opens the map.
            if (!mission.getProgressStatus().equals(Mission.ProgressStatus.COMPLETE)) {
                fab.setOnClickListener(v -> {
                    // Starting fieldwork moves a CREATE mission to PERFORM and saves it; the menu
                    // is rebuilt so onCreateOptionsMenu drops the edit item, which PERFORM
                    // missions must not show.
                    if (mission.getProgressStatus().equals(Mission.ProgressStatus.CREATE)) {
                        getActivity().invalidateOptionsMenu();
                        mission.setStatus(Mission.ProgressStatus.PERFORM);
                        missionManager.edit(mission);
                    }

                    // The mission travels as a parcelable extra under "mission", the same key
                    // onActivityResult reads back from EditMissionActivity.
                    Intent startMapIntent = new Intent(getActivity(), MapActivity.class);
                    if (mission != null) {
                        startMapIntent.putExtra("mission", mission);
                    }
                    startActivity(startMapIntent);
                });
            } else {
                fab.hide();
            }
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
        initMap();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a mission there is no map: the bare layout stays as onCreateView returned it.
        if (mission == null) {
            return;
        }
        olWebView = new OLWebView(getActivity(), R.id.webview, null);
        // The client is built with the mission id, so it is tied to this mission for the life of
        // the web view.
        olWebView.setWebViewClient(new MapWebViewClient(getActivity().getApplication(), mission.getMissionId()) {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                MissionDetailFragment.this.initMap();
            }
        });
        olWebView.loadOLPage();
    }



    /**
     * Refreshes observations, clears the layers it drew before, then draws in order: target
     * polygon or else monitored area, old GPS tracks, then observation points. Because it is
     * called from both onResume and the page-finished callback, clearing first keeps repeated
     * calls from stacking duplicate features.
     */
    private void initMap() {
        setObservationsList();
        if(olWebView != null) {
            String maId = mission.getMonitoredAreaId();
            String targetId = mission.getTargetId();
            List<LonLat> gtOnline = mission.getTargetPolygon();

            // Each removal uses the same id the matching add uses below ("point", the monitored
            // area id, the target id), so a second call replaces rather than duplicates.
            olWebView.removeOldGPSTrack();
            olWebView.removeDrawing("point");
            olWebView.removeDrawing(maId);
            olWebView.removeDrawing(targetId);
                // The target polygon takes priority and also drives centering and fitting; the
                // monitored area is drawn only when the mission has no target points.
                if (gtOnline != null && !gtOnline.isEmpty()) {
                    try {
                        String polygon = Tools.stringifyPolygon(gtOnline);
                        olWebView.addFeature(polygon, targetId, false);
                        olWebView.centerMapOnPolygon(polygon);
                        olWebView.fitToExtentWithAnimation(polygon, 2000);
                    } catch (JSONException e) {

                    }
                } else if (getActivity() != null) {
                    // The monitored area is read from local storage by id; an unknown id returns
                    // null and nothing is drawn for it.
                    MonitoredArea monitoredArea = MonitoredAreaManager.getInstance(getActivity().getApplication()).getMonitoredArea(mission.getMonitoredAreaId());
                    if (monitoredArea != null) {
                        String maPolygon = monitoredArea.getPolygonAsString();
                        olWebView.addMAPolygonFeature(maPolygon, maId);
                    }
                }
            if (getActivity() != null) {
                // Tracks are read per mission each time, and empty tracks are skipped, so a track
                // with no recorded points adds nothing to the map.
                List<List<LonLat>> tracks = GPSTrackManager.getInstance(getActivity().getApplication()).getTracks(mission.getMissionId());
                for(List<LonLat> t : tracks) {
                    if(!t.isEmpty()) {
                        olWebView.addOldGPSTrack(t);
                    }
                }
            }

            int sizeObs = observations.size();
            Observation currentObs;
            for (int i = 0; i < sizeObs; i++) {
                currentObs = observations.get(i);
                // A coordinate of exactly zero counts as missing: an observation at longitude 2.35
                // and latitude 0 is not drawn, and neither is one at 0, 0.
                if (currentObs.getLongitude() != 0 && currentObs.getLatitude() != 0) {
                    olWebView.addPoint(currentObs.getLongitude(), currentObs.getLatitude(), "point");
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // EDIT_MISSION is the request code used when starting EditMissionActivity from the edit menu
        // item.
        if (resultCode == Activity.RESULT_OK && requestCode == MissionActivity.EDIT_MISSION) {    //EDIT MISSION
            if(data != null) {
                Mission editedMission = data.getParcelableExtra("mission");
                if (getActivity() != null && getFragmentManager() != null && editedMission != null) {
                    mission.setTitle(editedMission.getTitle());
                    mission.setMonitoredAreaId(editedMission.getMonitoredAreaId());
                    mission.setMonitoredAreaTitle(editedMission.getMonitoredAreaTitle());
                    mission.setTargetId(editedMission.getTargetId());
                    mission.setTargetTitle(editedMission.getTargetTitle());
                    mission.setTargetPolygon(editedMission.getTargetPolygon());
                    mission.setCheckList(editedMission.getCheckList());

                    // The manager's boolean result picks the toast; on failure the in-memory
                    // mission still holds the edited values but the views are not rebuilt.
                    if (MissionManager.getInstance(getActivity().getApplication()).edit(mission)) {
                        Toast.makeText(getActivity(), R.string.mission_edited, Toast.LENGTH_SHORT).show();
                        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
                    } else {
                        Toast.makeText(getActivity(), R.string.mission_not_edited, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable("mission", mission);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Without a mission there is no menu.
        if (mission == null) {
            return;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.detail_mission_menu, menu);
        // Removing an item already removed does nothing, so the overlapping removals below are
        // harmless.
        menu.removeItem(R.id.mission_copy);

        String loggedUserId = mission.getUserId();
        boolean isUploaded = mission.isUploaded();

        if (mission.getProgressStatus().equals(Mission.ProgressStatus.COMPLETE)) {

            menu.removeItem(R.id.mission_close);
            menu.removeItem(R.id.mission_edit);
            menu.removeItem(R.id.mission_share);
            menu.removeItem(R.id.mission_upload);
            return;
        }
        if (loggedUserId == null) {
            if (!isUploaded) {
                menu.removeItem(R.id.mission_close);
            } else {
                menu.removeItem(R.id.mission_edit);
                menu.removeItem(R.id.mission_delete);
            }
        } else {
            menu.removeItem(R.id.mission_edit);
            menu.removeItem(R.id.mission_close);
            menu.removeItem(R.id.mission_share);
        }

        if(mission.getProgressStatus().equals(Mission.ProgressStatus.PERFORM)){
            menu.removeItem(R.id.mission_edit);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mission_edit:
                // The result comes back through onActivityResult with the same EDIT_MISSION
                // request code.
                Intent editMission = new Intent(getContext(), EditMissionActivity.class);
                startActivityForResult(editMission, MissionActivity.EDIT_MISSION);
                return true;
            case R.id.mission_delete:
                preDeleteMission();
                return true;
            case R.id.mission_delete_resources:
                // The task gets this fragment as well as the mission and its activity.
                new DeleteResourcesTask(getActivity(), this, mission).execute();
                return true;
            case R.id.mission_share:
                preShareMission();
                return true;
            case R.id.mission_upload:
                // Uploading needs a connection; an already uploaded mission goes straight to
                // preUploadStep, while a first upload asks for confirmation first.
                if (!Tools.isInternetConnected(getContext())) {
                    Toast.makeText(getActivity(), R.string.no_internet_connexion, Toast.LENGTH_SHORT).show();
                } else {
                    if (mission.isUploaded()) {
                        preUploadStep();
                    } else {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());

                        alertDialogBuilder.setTitle(R.string.warning);
                        alertDialogBuilder.setMessage(R.string.warning_upload_mission);
                        alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, which) -> preUploadStep());
                        alertDialogBuilder.setNegativeButton(R.string.cancel, null);
                        alertDialogBuilder.create().show();
                    }
                }
                return true;
            case R.id.mission_download_tile:
                // The download dialog is given the tab fragment whose title matches the adapter's
                // details tab name; when no tab has that title nothing happens.
                Fragment offlineMapFragment = myViewPagerAdapter.getItemByTitle(myViewPagerAdapter.getDetailsTabName());
                if (offlineMapFragment != null && getActivity() != null) {
                    DownloadOffline.createAndShowDownloadDialog(offlineMapFragment, getActivity().getApplication(), getContext(), mission);
                }
                return true;
            case R.id.mission_close:
                closeMission();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Casts the host to AppCompatActivity, so this fragment must live in one; the title is the
     * mission title, or fragmentName without a mission.
     */
    private void setActionBar() {
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        ActionBar supportActionBar = appCompatActivity.getSupportActionBar();

        if (supportActionBar != null) {
            if (mission != null) {
                supportActionBar.setTitle(mission.getTitle());
            } else {
                supportActionBar.setTitle(fragmentName);
            }
        }
    }

    /**
     * Clears and refills the shared list from storage, so every caller sees the current
     * observations for this mission. Nothing happens when there is no mission, or once the
     * fragment has left its activity (the map page can finish loading after that).
     */
    private void setObservationsList() {
        if (mission != null && getActivity() != null) {
            observations.clear();
            ObservationManager observationManager = ObservationManager.getInstance(getActivity().getApplication());
            observations.addAll(observationManager.getObservations(mission.getMissionId()));
        }
    }

    /*
        Close mission Step
     */

    private void closeMission() {
        if (!Tools.isInternetConnected(getContext())) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.warning_close_mission_offline)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                    .create()
                    .show();
        } else {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.close_mission)
                    .setMessage(R.string.warning_close_mission)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        new CloseMissionTask(getContext()) {
                            @Override
                            protected void onPostExecute(Boolean result) {
                                if (result) {
                                    mission.setStatus(Mission.ProgressStatus.COMPLETE);
                                    if (missionManager != null) {
                                        missionManager.edit(mission);
                                    }

                                    getActivity().invalidateOptionsMenu();

                                    // The status label is looked up in the activity's layout, not
                                    // in this fragment's view.
                                    TextView textView = getActivity().findViewById(R.id.mission_detail_status);
                                    textView.setText(mission.getProgressStatus().getProgress(getContext()));

                                    Toast.makeText(getContext(), R.string.mission_closed, Toast.LENGTH_SHORT).show();

                                    // The button lives in this fragment's view, which may be gone
                                    // by the time the task finishes.
                                    if (getView() != null) {
                                        FloatingActionButton fab = getView().findViewById(R.id.go_field_fab);
                                        fab.hide();
                                    }
                                } else {
                                    Toast.makeText(getContext(), getString(R.string.failed_close_mission) + ". " + getString(R.string.suggest_reconnect), Toast.LENGTH_LONG).show();
                                }
                            }
                        }.execute(mission);
                    })
                    .setNeutralButton(R.string.cancel, (dialog, which) -> dialog.cancel());
            alertDialogBuilder.create().show();
        }
    }

    // DELETE MISSION

    private void preDeleteMission() {
        if (mission != null) {
            if (!mission.isUploaded()) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.warning)
                        .setMessage(R.string.warning_delete_mission)
                        .setPositiveButton(R.string.yes, (dialog, which) -> deleteAssociatedResources())
                        .setNeutralButton(R.string.cancel, (dialog, which) -> {
                        });
                alertDialogBuilder.create().show();
            } else {
                deleteAssociatedResources();
            }
        }
    }

    /**
     * Builds a delete dialog with one checkbox per kind of local data that exists: observations,
     * GPS tracks and map layers, all ticked by default. Confirming removes the ticked kinds and
     * then the mission; when none of the three exist a plain yes/no dialog is shown instead.
     * Example: three observations, no tracks and a volume of zero show only the observations box.
     */
    public void deleteAssociatedResources() {
        if (getActivity() == null || getActivity().getApplication() == null){
            return;
        }
        // Only a volume above zero shows the map-data box.
        long volume = MapLayerManager.getInstance(getActivity().getApplication()).getVolume(mission.getMissionId());

        GPSTrackManager gpsTrackManager = GPSTrackManager.getInstance(getActivity().getApplication());

        View view = getLayoutInflater().inflate(R.layout.checkbox_dialog, null);
        final CheckBox checkBoxObservations = (CheckBox) view.findViewById(R.id.checkBoxObs);
        final CheckBox checkBoxTracks = (CheckBox) view.findViewById(R.id.checkBox_tracks);
        final CheckBox checkBoxMapData = (CheckBox) view.findViewById(R.id.checkBoxMapData);

        boolean dialogNeeded = false;

        // Refills the shared list so the observations box reflects current storage and removeAll
        // below receives this same list.
        setObservationsList();

        if (observations == null || observations.isEmpty()) {
            checkBoxObservations.setVisibility(View.GONE);
        } else {
            checkBoxObservations.setVisibility(View.VISIBLE);
            checkBoxObservations.setText(R.string.delete_associated_observations);
            checkBoxObservations.setChecked(true);
            dialogNeeded = true;
        }

        List<List<LonLat>> tracks = gpsTrackManager.getTracks(mission.getMissionId());
        if (tracks == null || tracks.isEmpty()) {
            checkBoxTracks.setVisibility(View.GONE);
        } else {
            checkBoxTracks.setVisibility(View.VISIBLE);
            checkBoxTracks.setText(R.string.delete_tracks);
            checkBoxTracks.setChecked(true);
            dialogNeeded = true;
        }

        if (volume > 0) {
            checkBoxMapData.setVisibility(View.VISIBLE);
            checkBoxMapData.setText(R.string.delete_associated_map_layers);
            checkBoxMapData.setChecked(true);
            // Disabled and not clickable, so the box cannot be unticked and the layer directory is
            // always removed when this box is shown.
            checkBoxMapData.setEnabled(false);
            checkBoxMapData.setClickable(false);

            dialogNeeded = true;
        } else {
            checkBoxMapData.setVisibility(View.GONE);
        }

        if (dialogNeeded) {
            // The same listener serves both buttons; only the positive one removes anything, while
            // "no" falls to default and the dialog just closes.
            DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ObservationManager observationManager = ObservationManager.getInstance(getActivity().getApplication());
                        if (checkBoxObservations.isChecked()) {
                            observationManager.removeAll(observations);
                        }
                        if (checkBoxTracks.isChecked()) {
                            // Tracks are removed by mission id rather than from the list read
                            // above.
                            gpsTrackManager.removeAll(mission.getMissionId());
                        }
                        if (checkBoxMapData.isChecked()) {
                            MapLayerManager layerManager = MapLayerManager.getInstance(getActivity().getApplication());
                            layerManager.removeLayerDir(mission.getMissionId());
                        }
                        // The mission itself is removed whatever boxes were ticked.
                        deleteMission();

                        break;
                    default:

                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.delete_mission)
                    .setView(view)
                    .setPositiveButton(R.string.yes, dialogListener)
                    .setNegativeButton(R.string.no, dialogListener);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.delete_mission)
                    .setPositiveButton(R.string.yes, (dialog, which) -> {
                        deleteMission();
                    })
                    .setNegativeButton(R.string.no, null);
            builder.create().show();
        }
    }

    /**
     * Removes the mission and shows a toast only when both the activity and the manager are
     * present, then finishes the host activity.
     */
    public void deleteMission() {
        if (getActivity() != null && missionManager != null) {
            missionManager.remove(mission);
            Toast.makeText(getActivity(), R.string.mission_removed, Toast.LENGTH_SHORT).show();
        }
        getActivity().finish();
    }

    // SHARE MISSION
    private void preShareMission() {
        if (!mission.isUploaded()) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.warning_mission_not_uploaded)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel())
                    .create()
                    .show();
        } else {
            new ListUser(getContext(), this, mission).execute();
        }
    }

    /**
     * Reduces each chosen user map to its "email" entry; ListUser only keeps users whose email is
     * present, so every entry sent here has one.
     */
    private void shareMissionWith(List<Map<String, String>> users) {
        List<String> userEmails = new ArrayList<>();

        for (Map<String, String> user : users) {
            userEmails.add(user.get("email"));
        }

        new ShareMission(getContext(), mission).execute(userEmails);
    }

    // UPLOAD MISSION
    private void preUploadStep() {
        if (mission.getMonitoredAreaId() != null && mission.getMonitoredAreaTitle() != null) {
            preUploadChooseObs(mission.getMonitoredAreaId(), mission.getMonitoredAreaTitle());
        } else {
            getMonitoredAreas();
        }
    }

    /**
     * Retrofit runs the request in the background and calls back on the main thread, where the
     * dialog or toast is shown.
     */
    private void getMonitoredAreas() {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance(getActivity());
        MyRetrofit rf = MyRetrofit.getInstance(getContext(), prefs);

        RequestService rs = rf.create(RequestService.class);
        Call<List<MonitoredArea>> call = rs.listMonitoredAreas();
        call.enqueue(new Callback<List<MonitoredArea>>() {
            @Override
            public void onResponse(Call<List<MonitoredArea>> call, Response<List<MonitoredArea>> response) {
                // For a response outside 2xx, body() is null, so server errors end in the same
                // failure toast as an empty list.
                List<MonitoredArea> monitoredAreaList = response.body();
                if (monitoredAreaList == null || monitoredAreaList.isEmpty()) {
                    Toast.makeText(getContext(), R.string.retrieve_ma_failed, Toast.LENGTH_LONG).show();
                } else {
                    preUploadChooseMa(monitoredAreaList);
                }
            }

            @Override
            public void onFailure(Call<List<MonitoredArea>> call, Throwable t) {
                Toast.makeText(getContext(), R.string.retrieve_ma_failed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds id and title arrays at matching indices and one listener for both the list and the
     * buttons. List taps pass an index of zero or more and are stored in selected; the buttons
     * pass the negative BUTTON_POSITIVE and BUTTON_NEGATIVE constants. Example: tapping the third
     * title stores 2, then "next" saves maIds[2] and maTitles[2] on the mission.
     */
    private void preUploadChooseMa(final List<MonitoredArea> monitoredAreas) {
        final String[] maTitles = new String[monitoredAreas.size()];
        final String[] maIds = new String[monitoredAreas.size()];
        int i = 0;
        for (MonitoredArea ma : monitoredAreas) {
            maIds[i] = ma.getId();
            maTitles[i] = ma.getName();
            i++;
        }

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            // Kept in the listener instance so the choice survives between the list tap and the
            // button tap; -1 means nothing chosen yet.
            private int selected = -1;

            @Override
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Pressing "next" with nothing chosen only closes the dialog; the upload
                        // does not start.
                        if (selected != -1) {
                            mission.setMonitoredAreaId(maIds[selected]);
                            mission.setMonitoredAreaTitle(maTitles[selected]);

                            // The chosen area is saved before the observation step, so it stays on
                            // the mission even if that step is cancelled.
                            missionManager.edit(mission);
                            preUploadChooseObs(maIds[selected], maTitles[selected]);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        selected = -1;
                        break;
                    default:
                        selected = item;
                        break;
                }
            }
        };

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setSingleChoiceItems(maTitles, -1, dialogListener);
        alertDialogBuilder.setPositiveButton(R.string.next, dialogListener);
        alertDialogBuilder.setNegativeButton(R.string.cancel, dialogListener);
        alertDialogBuilder.setTitle(R.string.choose_ma);

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();
    }

    /**
     * Collects observations not yet uploaded with their titles at matching indices and loads the
     * mission's tracks not yet uploaded. With no pending observations the upload starts at once;
     * otherwise a dialog lists them all ticked and OK sends the ticked ones. Example: four pending
     * observations with the second unticked sends the first, third and fourth.
     */
    private void preUploadChooseObs(final String maId, final String maTitle) {
        final List<Observation> obsToSend = new ArrayList<>();
        ArrayList<String> obsTitles = new ArrayList<>();

        setObservationsList();
        for (Observation obs : observations) {
            if (!obs.isUploaded()) {
                obsToSend.add(obs);
                obsTitles.add(obs.getTitle());
            }
        }

        final List<Track> gpsTracksLL = GPSTrackManager.getInstance(getActivity().getApplication()).getTracksNotUploaded(mission.getMissionId());

        if (obsToSend.isEmpty()) {
            // An empty observation list still starts UploadService, so the mission and its pending
            // tracks are sent.
            new UploadService(this, mission, obsToSend, gpsTracksLL, maId, maTitle).execute();
        } else {
            // Filled with true to match the all-ticked checkboxes; createAlertDialogView keeps it
            // in step with the user's changes.
            final boolean[] checkedArray = new boolean[obsTitles.size()];
            Arrays.fill(checkedArray, true);
            DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ArrayList<Observation> observationsToSend = new ArrayList<>();
                        for (int j = 0; j < checkedArray.length; j++) {
                            if (checkedArray[j]) {
                                observationsToSend.add(obsToSend.get(j));
                            }
                        }
                        new UploadService(this, mission, observationsToSend, gpsTracksLL, maId, maTitle).execute();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                }
            };
            // Wrapping the activity in the theme styles this dialog differently from the plain
            // dialogs above.
            ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), R.style.MyAlertDialogTheme);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cw);
            alertDialogBuilder.setTitle(R.string.choose_observations);
            LinearLayout checkBoxView = createAlertDialogView(obsTitles, checkedArray);
            alertDialogBuilder.setView(checkBoxView);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, dialogListener);
            alertDialogBuilder.setNegativeButton(R.string.cancel, dialogListener);

            AlertDialog dialog = alertDialogBuilder.create();
            dialog.show();
        }
    }

    /**
     * Returns a header checkbox plus one child checkbox per title, all ticked. Each child writes
     * its state into checkedArray at its own index, and unticking a child unticks the header. The
     * header changes all children only when the user presses it, because a child's
     * setChecked(false) on the header also fires the header listener and would otherwise untick
     * every child.
     */
    private LinearLayout createAlertDialogView(final List<String> obsTitles, final boolean[] checkedArray) {
        LinearLayout layout = (LinearLayout) getLayoutInflater().inflate(R.layout.checkbox_with_header, null);
        final CheckBox header = layout.findViewById(R.id.header);
        header.setText(getString(R.string.deselect_all));
        final LinearLayout childrenLayout = layout.findViewById(R.id.children);
        header.setOnCheckedChangeListener((v, isChecked) -> {
            if (v.isPressed()) {
                for (int i = 0; i < childrenLayout.getChildCount(); i++) {
                    ((CheckBox) childrenLayout.getChildAt(i)).setChecked(isChecked);
                }
            }
            // The label always offers the opposite action to the header's current state.
            if (isChecked) {
                header.setText(getString(R.string.deselect_all));
            } else {
                header.setText(getString(R.string.select_all));
            }
        });
        // Fires the listener once with no press, so only the label is set.
        header.setChecked(true);

        int i = 0;
        for (String name : obsTitles) {
            // Copies the index into an effectively final variable the child listener can capture.
            final int j = i;
            CheckBox childCheckBox = new CheckBox(getContext());
            childCheckBox.setText(name);
            childCheckBox.setChecked(true);
            childCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        header.setChecked(false);
                    }
                    checkedArray[j] = isChecked;
                }
            });
            childrenLayout.addView(childCheckBox);
            i++;
        }
        return layout;
    }

    /**
     * Fetches the users of a mission in the background and shows them in a multi-choice dialog
     * with already assigned users ticked. Context and fragment are held through weak references;
     * the chosen users go back to the fragment's shareMissionWith.
     */
    public static class ListUser extends AsyncTask<Void, Void, List<Map<String, String>>> {
        private final WeakReference<Context> context;
        private final WeakReference<MissionDetailFragment> fragment;
        private final Mission mission;

        protected ListUser(Context context, MissionDetailFragment fragment, Mission mission) {
            this.context = new WeakReference<>(context);
            this.fragment = new WeakReference<>(fragment);
            this.mission = mission;
        }

        @Override
        protected List<Map<String, String>> doInBackground(Void... voids) {
            List<Map<String, String>> userList = new ArrayList<>();
            HttpURLConnection urlConnection = null;
            InputStream in = null;

            StringBuilder jsonString = new StringBuilder();
            try {
                urlConnection = URLConnectionWrapper.getURLConnection(context.get(), "mission/users/" + mission.getMissionId());

                // Without a connection the empty list leads to the "no user found" dialog.
                if (urlConnection == null) {
                    return userList;
                }

                urlConnection.connect();
                in = urlConnection.getInputStream();

                // Closing the reader also closes the input stream; the later close in finally then
                // has no further effect.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        jsonString.append(line);
                    }
                }

                try {
                    JSONArray obj = new JSONArray(jsonString.toString());

                    for (int i = 0; i < obj.length(); i++) {
                        Map<String, String> currentUser = new HashMap<>();
                        JSONObject currentObj = obj.getJSONObject(i);
                        String email = (!currentObj.has("email")) ? null : currentObj.getString("email");
                        String firstName = (!currentObj.has("firstName")) ? null : currentObj.getString("firstName");
                        String lastName = (!currentObj.has("lastName")) ? null : currentObj.getString("lastName");
                        // A missing flag stays a null Boolean, which String.valueOf turns into
                        // "null"; Boolean.parseBoolean later reads that as false, so the user
                        // shows unticked.
                        Boolean isAssigned = (!currentObj.has("isAssigned")) ? null : currentObj.getBoolean("isAssigned");

                        currentUser.put("email", email);
                        currentUser.put("firstName", firstName);
                        currentUser.put("lastName", lastName);
                        currentUser.put("isAssigned", String.valueOf(isAssigned));

                        // the logged-in user is not offered as a share target
                        if (email != null && !email.equals(SharedPreferencesManager.getInstance(context.get()).getEmail())) {
                            userList.add(currentUser);
                        }
                    }
                } catch (JSONException e) {
                    // On a parse error the users already added before the bad element are still
                    // returned.
                    Log.e("MainActivity", "fail to parse JSON", e);
                }
            } catch (IOException e) {
                Log.e("MainActivity", "Can not retrieve users ", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return userList;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> users) {
            if (users != null) {
                if (users.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context.get());

                    builder.setMessage(R.string.no_user_found)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.create().show();
                } else {
                    String[] userToDisplay = new String[users.size()];
                    boolean[] checkedArray = new boolean[users.size()];

                    for (int i = 0; i < users.size(); i++) {
                        Map<String, String> currentUser = users.get(i);

                        String email = currentUser.get("email");
                        String firstNameLastName = currentUser.get("firstName") + " " + currentUser.get("lastName") + "\n" + email;

                        userToDisplay[i] = firstNameLastName;
                        checkedArray[i] = Boolean.parseBoolean(currentUser.get("isAssigned"));
                    }
                    showDialog(users, userToDisplay, checkedArray);
                }
            }
        }

        /**
         * The checked array is shared by the multi-choice listener and the OK handler. OK passes
         * every ticked user, including preassigned ones left ticked, so the share request carries
         * the full chosen set, not only the changes.
         */
        private void showDialog(final List<Map<String, String>> users, String[] usersNameLastName, boolean[] checkedArray) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context.get());
            alertDialogBuilder.setTitle(R.string.choose_users);

            DialogInterface.OnMultiChoiceClickListener multiListener = (dialog, which, isChecked) -> {
                // Ignores any index outside the array.
                if (which >= 0 && which < checkedArray.length) {
                    checkedArray[which] = isChecked;
                }
            };

            DialogInterface.OnClickListener dialogListener = (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        ArrayList<Map<String, String>> usersToSend = new ArrayList<>();

                        for (int j = 0; j < checkedArray.length; j++) {
                            if (checkedArray[j]) {
                                usersToSend.add(users.get(j));
                            }
                        }
                        fragment.get().shareMissionWith(usersToSend);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                }
            };

            alertDialogBuilder.setMultiChoiceItems(usersNameLastName, checkedArray, multiListener);
            alertDialogBuilder.setPositiveButton(android.R.string.ok, dialogListener);
            alertDialogBuilder.setNegativeButton(R.string.cancel, dialogListener);


            alertDialogBuilder.create().show();
        }
    }


    /**
     * Posts the chosen emails as a JSON array of strings to "mission/share/" plus the mission id,
     * and reports true only when the body was written and the status was accepted. Example: two
     * chosen emails produce a two-element string array as the request body.
     */
    public static class ShareMission extends AsyncTask<List<String>, Void, Boolean> {

        private final WeakReference<Context> context;
        private final Mission mission;

        ShareMission(Context context, Mission mission) {
            this.context = new WeakReference<>(context);
            this.mission = mission;
        }

        @Override
        protected Boolean doInBackground(List<String>... params) {
            // Only the first argument list is read.
            List<String> userMails = params[0];
            try {
                HttpURLConnection urlConnection = URLConnectionWrapper.getURLConnection(context.get(), "mission/share/" + mission.getMissionId());
                // With no connection available (no stored login), the share fails.
                if (urlConnection == null) {
                    return false;
                }

                // POST with output enabled is required before the body can be written to the
                // connection.
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.connect();

                JSONArray jsonArrayUserMail = new JSONArray();
                for (String m : userMails) {
                    jsonArrayUserMail.put(m);
                }

                // Closing the writers flushes and finishes the body before getResponseCode waits
                // for the server's status.
                try (OutputStream os = urlConnection.getOutputStream();
                     OutputStreamWriter writer = new OutputStreamWriter(os);
                     BufferedWriter bufferedWriter = new BufferedWriter(writer)) {
                    bufferedWriter.write(jsonArrayUserMail.toString());
                }

                int statusCodeUrl = urlConnection.getResponseCode();
                // A status outside [200:399] is turned into a failure.
                if (!MyRetrofit.isResponseOk(statusCodeUrl)) {
                    throw new IOException("Server returned non-OK status: " + statusCodeUrl);
                }

                // Reaching here means the body was written and a status in [200:399] came back.
                return true;
            } catch (IOException e) {
                Log.e("MainActivity", "Can not share mission " + mission.getMissionId(), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                Toast.makeText(context.get(), R.string.ack_mission_shared, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context.get(), R.string.failed_mission_shared, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
