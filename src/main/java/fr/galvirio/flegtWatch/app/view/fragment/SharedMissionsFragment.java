/*
 * Lists the missions shared with the user and lets them be removed in bulk. The adapter is built
 * on the model's first delivery of shared missions, after which the fragment detaches and
 * reattaches itself so that onCreateView installs it; later refreshes read the shared missions
 * from the model again. A long press starts multi-select mode, taps then toggle missions in the
 * selected list, and the delete action asks for confirmation before deleteAssociatedResources
 * looks up the observations, tracks and map layers tied to the selected mission ids. The
 * selection, the mode flag and the adapter go into the saved state and are read back in
 * onCreateView.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Toast;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MapLayerManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.recycler.ClickListener;
import fr.galvirio.flegtWatch.app.recycler.RecyclerTouchListener;
import fr.galvirio.flegtWatch.app.recycler.adapter.MissionsRecyclerViewAdapter;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Lists the missions shared with the user, with multi-select deletion through an action mode. It
 * works as MyMissionsFragment on the shared missions of the model, without a creation button.
 */
public class SharedMissionsFragment extends Fragment {

    /**
     * Null until the model's first delivery or a restore from saved state; while it is null the
     * list has no adapter and refreshAdapter returns at once.
     */
    private MissionsRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;
    private MissionManager model;

    //Mutli selection : delete missions
    private ActionMode actionMode;
    /**
     * Handed to the adapter as its selected field by refreshAdapter. It is replaced by a new list
     * when a mode starts or ends, so the adapter only sees the new list after the next refresh.
     */
    private ArrayList<Mission> selected = new ArrayList<>();
    /**
     * True from a long press until the action mode is destroyed; it decides whether a tap toggles
     * the selection or opens the detail screen.
     */
    private boolean isMultiSelectMode = false;

    /**
     * Set from the string resource in onCreate and applied as the action bar title on each resume.
     */
    public String fragmentName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentName = getString(R.string.nav_shared_missions);

        model = MissionManager.getInstance(getActivity().getApplication());
        // The adapter is built on the first delivery; the view is then rebuilt so that
        // onCreateView attaches it.
        model.observeSharedMissions(getActivity(), missions -> {
            // Because of this check, a later delivery builds no second adapter and causes no
            // second detach; new data reaches the list only through refreshAdapter.
            if (adapter == null) {
                adapter = new MissionsRecyclerViewAdapter(missions);
                // Detaching and attaching destroys the view and makes a new one, so onCreateView
                // runs again, now with the adapter set.
                getFragmentManager().beginTransaction().detach(this).attach(this).commit();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_missions_list, container, false);

        if (savedInstanceState != null) {
            // The local list shadows the field. Each restored mission is toggled back in through
            // multiSelect, which acts only because actionMode was set on the line above.
            ArrayList<Mission> selected = savedInstanceState.getParcelableArrayList("selected");
            isMultiSelectMode = savedInstanceState.getBoolean("isMultiSelectMode");
            // The saved adapter replaces the field, so the saved rows can be shown at once; a
            // later delivery then builds no new adapter because the field is already set.
            adapter = savedInstanceState.getParcelable("adapter");
            if (isMultiSelectMode) {
                actionMode = getActivity().startActionMode(actionModeCallback);
                for (Mission mission : selected)
                    multiSelect(mission);
                refreshAdapter();
            }
        }

        // Each new view clears the mission selected in the model, which onClick sets before it
        // opens the detail screen.
        if (model != null)
            model.deselect();

        // Shared missions are not created on the device.
        FloatingActionButton fab = view.findViewById(R.id.fab_add_mission);
        fab.hide();

        Context context = view.getContext();
        recyclerView = view.findViewById(R.id.mission_list);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The touch listener passes taps and long presses on rows to clickListener, with the row's
        // adapter position.
        recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView, clickListener));
        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        if (adapter != null && recyclerView.getAdapter() == null)
            recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
        // Each resume reloads the shared missions from the model and applies the current selection
        // again.
        refreshAdapter();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (actionMode != null) {
            // Calling the callback directly ends multi-select when the fragment stops. It clears
            // actionMode, the flag and the selection.
            actionModeCallback.onDestroyActionMode(actionMode);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Stored under the same keys that onCreateView reads back.
        outState.putParcelableArrayList("selected", selected);
        outState.putBoolean("isMultiSelectMode", isMultiSelectMode);
        outState.putParcelable("adapter", adapter);
        super.onSaveInstanceState(outState);
    }

    /**
     * The position indexes the missions shown. A position past the end is ignored, and nothing
     * happens outside action mode.
     */
    private void multiSelect(int position) {
        if (actionMode != null) {
            List<Mission> list = adapter.getList();
            if (position < list.size()) {
                multiSelect(list.get(position));
            }
        }
    }

    /**
     * Toggles the mission in or out of the selection and shows the count as the title. An empty
     * selection finishes the action mode.
     */
    private void multiSelect(Mission mission) {
        if (actionMode != null) {
            // Membership is tested with contains, so a mission equal to one already selected is
            // taken out rather than added twice.
            if (selected.contains(mission))
                selected.remove(mission);
            else
                selected.add(mission);

            // For example, selecting two missions sets the title to "2". Deselecting both finishes
            // the mode, and onDestroyActionMode then resets the selection and the flag.
            if (selected.size() > 0)
                actionMode.setTitle("" + selected.size());
            else {
                actionMode.setTitle("");
                actionMode.finish();
            }

            refreshAdapter();
        }
    }

    /**
     * Hands the current selection and the model's shared missions to the adapter.
     */
    public void refreshAdapter() {
        if (adapter == null)
            return;
        adapter.selected = selected;
        // The adapter gets the full shared list; the positions used by the click handlers index
        // its getList.
        adapter.updateSearchList(model.getSharedMissions());
        adapter.notifyDataSetChanged();
    }

    /**click on a mission in the list **/
    private ClickListener clickListener = new ClickListener() {
        @Override
        public void onClick(View view, final int position) {
            if (isMultiSelectMode)
                multiSelect(position);
            else {
                List<Mission> list = adapter.getList();
                if (position >= list.size()) {
                    Log.e("MainActivity", "The item at position " + position + " does not exist");
                    return;
                }
                // The detail activity gets the mission through the model's selection.
                model.select(list.get(position));
                Intent intent = new Intent(getContext(), MissionDetailActivity.class);
                startActivity(intent);
            }
        }

        @Override
        public void onLongClick(View view, int position) {
            if (!isMultiSelectMode) {
                // A new list starts the selection. refreshAdapter, called from multiSelect, hands
                // this list to the adapter.
                selected = new ArrayList<>();
                isMultiSelectMode = true;

                if (actionMode == null) {
                    // The mode is started from the pressed row's view. The toggle that follows
                    // selects the long-pressed mission and sets the title to "1".
                    actionMode = view.startActionMode(actionModeCallback);
                }
                multiSelect(position);
            }
        }
    };

    private void setActionBar() {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(fragmentName);
        }
    }

    /*********************************************
     * DELETE MISSIONS *
     *********************************************/

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was left unchanged, since onCreateActionMode
            // already inflated it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == R.id.delete_btn) {
                //ask for confirmation before deleting the selected missions
                int count = selected.size();
                // With three selected, msg is the plural string for 3 and String.format puts 3
                // into it. A count of zero takes the separate zero message, which is still
                // formatted with 0.
                String msg = count == 0 ? getContext().getResources().getString(R.string.delete_confirmation_zero) : getContext().getResources().getQuantityString(R.plurals.number_item, count);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(String.format(msg, count))
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> deleteAssociatedResources())
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {});
                builder.create().show();
                return true;
            }
            // Any other item finishes the mode and is reported as not handled.
            actionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also called directly from onStop; it resets every piece of multi-select state.
            actionMode.finish();
            actionMode = null;
            isMultiSelectMode = false;
            selected = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * Asks which of the observations, tracks and map layers of the selected missions go with them.
     * Without any, the missions are removed at once.
     */
    private void deleteAssociatedResources() {
        // Finishing the mode replaces the field with a new list, so this local reference is what
        // keeps the missions to remove.
        List<Mission> missions = selected;
        Application owner = null;
        if (getActivity() != null)
            owner = getActivity().getApplication();

        // Without an activity the managers cannot be reached, so nothing is removed.
        if (missions == null || owner == null)
            return;

        // A shared mission can always be removed, so every selected mission has its resources
        // looked up.
        Set<String> missionIds = new HashSet<>();
        for (Mission m : missions)
            missionIds.add(m.getMissionId());

        ObservationManager obsModel = ObservationManager.getInstance(owner);
        List<Observation> obsToDelete = new ArrayList<>();
        for (Observation obs : obsModel.getObservations()) {
            for (String mId : missionIds)
                if (obs.isAttachedTo(mId))
                    obsToDelete.add(obs);
        }

        GPSTrackManager tracksManager = GPSTrackManager.getInstance(owner);
        boolean isSomeTracks = false;
        for (String mid : missionIds) {
            // One mission with any full track is enough to show the tracks box, so the loop stops
            // at the first one.
            if (!tracksManager.getFullTracks(mid).isEmpty()) {
                isSomeTracks = true;
                break;
            }
        }

        MapLayerManager mlManager = MapLayerManager.getInstance(owner);
        boolean isSomeMapLayers = false;
        for (String mid : missionIds) {
            // A layer volume above zero for any selected mission shows the map-data box.
            if (mlManager.getVolume(mid) > 0) {
                isSomeMapLayers = true;
                break;
            }
        }

        View messageDialogView = getLayoutInflater().inflate(R.layout.checkbox_dialog, null);
        CheckBox checkObservations = messageDialogView.findViewById(R.id.checkBoxObs);
        CheckBox checkTracks = messageDialogView.findViewById(R.id.checkBox_tracks);
        CheckBox checkMapData = messageDialogView.findViewById(R.id.checkBoxMapData);

        // Each box is shown and pre-checked only when the matching resources exist; otherwise it
        // is hidden.
        if (!obsToDelete.isEmpty()) {
            checkObservations.setVisibility(View.VISIBLE);
            checkObservations.setText(R.string.delete_associated_observations);
            checkObservations.setChecked(true);
        } else
            checkObservations.setVisibility(View.GONE);

        if (isSomeTracks) {
            checkTracks.setVisibility(View.VISIBLE);
            checkTracks.setText(R.string.delete_tracks);
            checkTracks.setChecked(true);
        } else
            checkTracks.setVisibility(View.GONE);

        if (isSomeMapLayers) {
            checkMapData.setVisibility(View.VISIBLE);
            checkMapData.setText(R.string.delete_associated_map_layers);
            checkMapData.setChecked(true);
            // Layers of a removed mission are always deleted.
            checkMapData.setEnabled(false);
            checkMapData.setClickable(false);
        } else
            checkMapData.setVisibility(View.GONE);

        // if there is neither observations nor tracks nor mapData just show a simple Toast to confirm
        if (obsToDelete.isEmpty() && !isSomeTracks && !isSomeMapLayers) {
            // With nothing attached, no dialog is shown: the missions are removed at once and a
            // toast confirms it.
            model.removeAll(missions);
            if (actionMode != null)
                actionMode.finish();
            refreshAdapter();
            Toast.makeText(getActivity(), R.string.missions_removed, Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_missions);
        builder.setView(messageDialogView);
        // The dialog's boxes and the resources looked up above are handed to
        // SharedMissionsDeleteListener, together with this fragment.
        builder.setPositiveButton(R.string.yes, new SharedMissionsDeleteListener(this, checkObservations, obsModel, obsToDelete, checkTracks, missionIds, tracksManager, checkMapData, mlManager, missions));
        builder.setNegativeButton(R.string.no, null);
        builder.create().show();
    }

    /**
     * The positive button of the delete dialog: removes the checked resources, then the missions.
     */
    void deleteAssociatedResources(CheckBox checkObservations, ObservationManager obsModel, List<Observation> obsToDelete, CheckBox checkTracks, Set<String> missionIds, GPSTrackManager tracksManager, CheckBox checkMapData, MapLayerManager mlManager, List<Mission> missions, DialogInterface dialogInterface, int i) {
        // The resources of an unchecked box are kept.
        if (checkObservations.isChecked())
            obsModel.removeAll(obsToDelete);

        if (checkTracks.isChecked()) {
            for (String mid : missionIds)
                tracksManager.removeAll(mid);
        }

        if (checkMapData.isChecked()) {
            for (String mid : missionIds)
                mlManager.removeLayerDir(mid);
        }

        // The missions are removed after their resources, whichever boxes are checked.
        model.removeAll(missions);

        // Finishing the action mode resets the selection and refreshes the list.
        if (actionMode != null)
            actionMode.finish();
        else
            refreshAdapter();

        Toast.makeText(getActivity(), R.string.missions_removed, Toast.LENGTH_SHORT).show();
    }
}
