/*
 * Shows the user's missions in a list or grid fed by MissionManager, and lets the user open one,
 * create one, search, filter by monitored area, reorder the list and delete several missions at
 * once in an action mode. The manager's observer builds the adapter on its first delivery and
 * reattaches the fragment so that onCreateView can install it. After that, refreshAdapter pulls
 * the current missions from the manager on every resume and on every selection change. The
 * selected list, isMultiSelectMode and actionMode are shared by the click listener, the
 * action-mode callback and the delete path, and the adapter holds the same selected list object.
 * Deleting goes from the action-mode delete item, through a confirmation dialog, to
 * deleteAssociatedResources, which may ask a second question about linked observations, tracks and
 * map layers before removing anything.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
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
import fr.galvirio.flegtWatch.app.recycler.ClickListener;
import fr.galvirio.flegtWatch.app.recycler.RecyclerTouchListener;
import fr.galvirio.flegtWatch.app.recycler.adapter.MissionsRecyclerViewAdapter;
import fr.galvirio.flegtWatch.app.view.activity.CreateMissionActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MyMissionsFragment extends Fragment {

    /**
     * Key for the column count in the arguments bundle. When arguments exist but lack this key,
     * getInt returns 0, which still gives the linear layout because onCreateView only builds a
     * grid above 1.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * A value of 1 or less gives a single-column list. A value such as 3 gives a three-column
     * grid.
     */
    private int columnCount = 1;

    private MissionsRecyclerViewAdapter adapter;

    private RecyclerView recyclerView;
    private MissionManager model;

    //Mutli selection : delete missions
    private ActionMode actionMode;
    /**
     * Missions chosen in action mode. The adapter receives this same list object through
     * refreshAdapter, so replacing the field requires another refreshAdapter call.
     */
    private ArrayList<Mission> selected = new ArrayList<>();
    /**
     * Decides whether a tap toggles the selection or opens the mission's detail screen.
     */
    private boolean isMultiSelectMode = false;

    public String fragmentName;

    /**
     * One flag per monitored area, in the order returned by getAllMonitoredAreas. It is null until
     * the filter dialog first opens.
     */
    private boolean[] checkedItems=null; //filtering

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu runs and the search, filter and order items appear.
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
        fragmentName =  getString(R.string.nav_my_missions);

        // To display the missions call the repository which itself calls DAO to get content of the local DB
        // the adapter is created the first time the missions are delivered
        model = MissionManager.getInstance(getActivity().getApplication());
        // The observer is tied to the activity's lifecycle. Only the first delivery does anything
        // here, and later updates reach the adapter through refreshAdapter.
        model.observeMissions(getActivity(),missions -> {
            if(adapter == null) {
                adapter = new MissionsRecyclerViewAdapter(missions);
                FragmentManager fragmentManager = getFragmentManager();
                // Detaching and reattaching reruns onCreateView, which installs the new adapter
                // because the RecyclerView has none yet. Without this the list would have no
                // adapter until the view was rebuilt.
                fragmentManager.beginTransaction().detach(this).attach(this).commit(); //commit but not add in the backstack
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_missions_list, container, false);

        if (savedInstanceState != null) {
            // The restored list is passed mission by mission to multiSelect, which toggles each
            // one into the field list.
            ArrayList<Mission> selected = savedInstanceState.getParcelableArrayList("selected");
            columnCount = savedInstanceState.getInt("columnCount");
            isMultiSelectMode = savedInstanceState.getBoolean("isMultiSelectMode");
            adapter = savedInstanceState.getParcelable("adapter");
            if(isMultiSelectMode){
                // The action mode must exist before the loop, because multiSelect does nothing
                // while actionMode is null.
                actionMode = getActivity().startActionMode(actionModeCallback);
                for ( Mission mission : selected )
                    multiSelect(mission);
                refreshAdapter();
            }
        }

        // Clears the manager's selection each time the view is built. A later tap on the list sets
        // a new selection before opening the detail screen.
        if ( model != null)
            model.deselect();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_add_mission);
        fab.setImageResource(R.drawable.ic_add_white);
        fab.setOnClickListener((click) -> {
            Intent intent = new Intent(getActivity(), CreateMissionActivity.class);
            // Request code CREATE_NEW_MISSION must match the check in onActivityResult.
            startActivityForResult(intent, MissionManager.CREATE_NEW_MISSION);
        });

        // Set the adapter
        if (view.findViewById(R.id.mission_list) instanceof RecyclerView) {
            Context context = view.getContext();

            recyclerView = view.findViewById(R.id.mission_list);
            recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), DividerItemDecoration.VERTICAL));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            // Routes taps and long presses on rows to clickListener, which knows only the row
            // position.
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener(getContext(), recyclerView , clickListener));

            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // The adapter is still null here until the first observer delivery or a restore. The
            // getAdapter check avoids installing it twice.
            if (adapter != null && recyclerView.getAdapter() == null)
                recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        setActionBar();
        // Missions may have changed in another screen while this one was paused, so the list is
        // reloaded from the manager on every resume.
        refreshAdapter();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the create request that came back with RESULT_OK are handled. Cancelled
        // results and other request codes are ignored.
        if (requestCode == MissionManager.CREATE_NEW_MISSION && resultCode == Activity.RESULT_OK) {

            if (data != null) {
                Mission dest = data.getParcelableExtra("mission");
                if (model != null && dest != null) {
                    // The returned mission is saved through the manager, and any selection is
                    // cleared before the confirmation toast.
                    model.save( dest);
                    model.deselect();
                    Toast.makeText(getActivity(),R.string.mission_created, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends any open action mode through the callback, so stopping the fragment resets
        // multi-select and empties the selection.
        if (actionMode != null) {
            actionModeCallback.onDestroyActionMode(actionMode);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        outState.putInt("columnCount", columnCount);
        // The selection and mode flag saved here are what onCreateView reads back to restart the
        // action mode.
        outState.putParcelableArrayList("selected", selected);
        outState.putBoolean("isMultiSelectMode", isMultiSelectMode);
        outState.putParcelable("adapter", adapter);
        recyclerView.getLayoutManager().onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }


    /**
     * The position indexes the missions shown. A position past the end is ignored, and nothing
     * happens outside action mode.
     */
    private void multiSelect(int position) {
        if (actionMode != null) {
            List<Mission> list = adapter.getList();
            // A position at or past the end of the shown list is ignored rather than indexed.
            if (position < list.size()) {
                multiSelect(list.get(position));
            }
        }
    }

    private void multiSelect(Mission mission) {
        if (actionMode != null) {
            // Toggles the mission using the list's equality. With [A, B] selected, passing A
            // leaves [B], and passing C gives [B, C].
            if (selected.contains(mission))
                selected.remove(mission);
            else
                selected.add(mission);

            // The action-mode title shows the count, for example "3" for three missions. Removing
            // the last one clears the title and finishes the mode, and that leads into
            // onDestroyActionMode.
            if (selected.size() > 0)
                actionMode.setTitle("" + selected.size());
            else{
                actionMode.setTitle("");
                actionMode.finish();
            }

            adapter.notifyDataSetChanged();
            refreshAdapter();
        }
    }

    /**
     * The adapter shares the same selected list object as this fragment. Whenever the field is
     * replaced with a new list, this must be called again so the adapter sees it. Nothing happens
     * until the observer has created the adapter or it has been restored from state.
     */
    public void refreshAdapter(){
        if (adapter == null)
            return;
        // mission list is update via model and the change can occurs outside this class (another activity or fragment).
        // Update the adapter
        adapter.selected = selected;
        // The adapter's list is replaced with the manager's current missions, then redrawn with
        // the shared selection.
        adapter.updateSearchList(model.getMissions());
        adapter.notifyDataSetChanged();
    }

    /**click on a mission in the list **/
    private ClickListener clickListener = new ClickListener() {
        @Override
        public void onClick(View view, final int position) {

            // In multi-select a tap only toggles the row, and no detail screen opens.
            if (isMultiSelectMode)
                multiSelect(position);
            else {
                List<Mission> list = adapter.getList();
                // A position outside the shown list is logged and ignored.
                if (position >= list.size()) {
                    Log.e("MainActivity", "The item at position " + position + " does not exist");
                    return;
                }
                Mission dest = list.get(position);
                // The intent carries no extra, so the mission is handed to the manager with select
                // before the detail activity starts.
                model.select(dest);
                Intent intent = new Intent(getContext(), MissionDetailActivity.class);
                startActivity(intent);

            }
        }

        @Override
        public void onLongClick(View view, int position) {
            if (!isMultiSelectMode) {
                // A fresh list replaces any earlier selection. multiSelect then calls
                // refreshAdapter, which hands the new list to the adapter.
                selected = new ArrayList<>();
                isMultiSelectMode = true;

                // Only one action mode is started. The long-pressed row becomes the first selected
                // item.
                if (actionMode == null) {
                    actionMode = view.startActionMode(actionModeCallback);
                }
                multiSelect(position);
            }
        }
    };

    /*********************************************
     *  OPTIONS  MENU *
     *********************************************/

    private void setActionBar(){
        // set ActionBar
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        // The title is only set when the hosting activity has a support action bar.
        if (actionBar != null) {
            actionBar.setTitle(fragmentName);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.manage_list, menu);
        super.onCreateOptionsMenu(menu, inflater);

        // SearchView
        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        // The submit button and the done IME action are enabled. Submitting does nothing extra
        // because filtering already happens as the text changes.
        searchView.setSubmitButtonEnabled(true);
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-filters the adapter. Returning false leaves any default
                // handling of the search view in place.
                adapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handled items return true. Any other item goes to the superclass.
        switch(item.getItemId()){
            case R.id.app_bar_search:
                refreshAdapter();
                break;

            case R.id.filter:
                filter();
                break;

            case R.id.order:
                adapter.order(getActivity());
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /*********************************************
     *  FILTERING *
     *********************************************/

    private void filter(){
        // Areas are read fresh on every opening, so the names reflect the current monitored areas.
        MonitoredAreaManager maManager = MonitoredAreaManager.getInstance(getActivity().getApplication());
        List<MonitoredArea> monitoredAreas = maManager.getAllMonitoredAreas();

        final String[] monitoredAreaNames = new String[monitoredAreas.size()];
        // Holds the checked names packed at the front, with the unused slots left null. With names
        // [A, B, C] and flags [true, false, true], it becomes [A, C, null].
        final String[] selectedMANames = new String[monitoredAreaNames.length];

        int cpt = 0;
        for(MonitoredArea ma: monitoredAreas){
            monitoredAreaNames[cpt] = ma.getName();
            // The index of each name matches the index of its flag in checkedItems.
            cpt++;
        }
        // The array is kept across dialog openings so earlier choices show as checked. It starts
        // again with nothing checked when the area count has changed since the last opening.
        if(checkedItems == null || checkedItems.length != monitoredAreas.size()) {
            checkedItems = new boolean[monitoredAreas.size()];
        }
        // Areas still checked from an earlier opening are applied again if nothing is changed.
        for (int i = 0, count = 0; i < monitoredAreaNames.length; i++)
            if (checkedItems[i]) selectedMANames[count++] = monitoredAreaNames[i];

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filter_by)
                .setMultiChoiceItems(monitoredAreaNames, checkedItems,
                        (dialog, which, isChecked) -> {
                            // Each toggle records the flag and then rebuilds the whole packed name
                            // array from all the flags.
                            checkedItems[which] = isChecked;
                            //fill the list of selected ma names
                            Arrays.fill(selectedMANames, null);
                            int count = 0;
                            for(int i = 0; i< monitoredAreaNames.length; i++){
                                if(checkedItems[i]){
                                    selectedMANames[count] = monitoredAreaNames[i];
                                    count++;
                                }
                            }
                        })

                .setPositiveButton(R.string.apply, (dialogInterface, i) -> adapter.filterByMA(selectedMANames))

                .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())

                .setNeutralButton(R.string.reset, (dialogInterface, i) -> {
                    //reset checkedItems
                    for(int j=0; j < checkedItems.length; j++){
                        // Reset clears every flag, so the next opening shows nothing checked, and
                        // it also drops the adapter's area filter.
                        checkedItems[j] = false;
                    }
                    adapter.resetFilter();
                });

        AlertDialog dialog = builder.create();
        // Apply passes the packed names to the adapter's area filter, and Cancel just closes the
        // dialog.
        dialog.show();
    }

    /*********************************************
     * DELETE MISSIONS *
     *********************************************/

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            // Puts the delete item into the action mode's bar.
            inflater.inflate(R.menu.delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if(item.getItemId() == R.id.delete_btn){
                //ask for confirmation before deleting the selected missions
                int count = selected.size();
                // A count of zero uses its own string. Otherwise the plural form is picked by the
                // count, and String.format below fills it in, so 2 gives the form for two
                // missions.
                String msg = count == 0 ? getContext().getResources().getString(R.string.delete_confirmation_zero) : getContext().getResources().getQuantityString(R.plurals.number_item, selected.size());

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // OK starts the deletion flow. Cancel leaves the action mode and the selection as
                // they are.
                builder.setMessage(String.format(msg, count))
                        .setPositiveButton(android.R.string.ok, (dialog, id) -> deleteAssociatedResources())
                        .setNegativeButton(R.string.cancel, (dialog, id) -> {});

                // Create the AlertDialog object and return it
                AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }
            // Any item other than delete ends the action mode.
            actionMode.finish();
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Leaving the mode empties the selection with a new list and refreshes the adapter so
            // it drops the selection highlights.
            actionMode.finish();
            actionMode = null;
            isMultiSelectMode = false;
            selected = new ArrayList<>();
            refreshAdapter();
        }
    };

    private void deleteAssociatedResources(){
        // A local reference is kept because finishing the action mode replaces the field with a
        // new empty list.
        List<Mission> missions = selected;
        Application owner = null;
        if(getActivity() != null)
            owner = getActivity().getApplication();

        // Nothing happens once the fragment is detached from its activity.
        if (missions == null || owner == null)
            return;

        //----------------> check if the missions are still linked to observations
        ObservationManager obsModel = ObservationManager.getInstance(owner);
        List<Observation> observations = obsModel.getObservations();

        //fill a hashset with the ids of the missions that are not both performed and uploaded
        Set<String> missionIds = new HashSet<>();
        List<Mission>  missionToBeDeleted = new ArrayList<>();
        // Missions that are both performed and uploaded are listed only by title. Their
        // observations, tracks and map layers are not looked up, and only the ids of the other
        // missions are collected.
        for(Mission m : missions)
            if(m.getProgressStatus().equals(Mission.ProgressStatus.PERFORM) && m.isUploaded())
                missionToBeDeleted.add(m);
            else
                missionIds.add( m.getMissionId());

        List<Observation> obsToDelete = new ArrayList<>();
        // An observation attached to two of the collected mission ids is added to the list twice.
        for( Observation obs : observations){
            for(String mId : missionIds)
                if(obs.isAttachedTo(mId))
                    obsToDelete.add(obs);
        }

        //----------------> check if tracks are linked to the missions.
        GPSTrackManager tracksManager = GPSTrackManager.getInstance(owner);
        boolean isSomeTracks = false;
        // Only whether any track exists matters, so the search stops at the first mission that has
        // one.
        for(String mid : missionIds ) {
            List<Track> tracks = tracksManager.getFullTracks(mid);
            if(!tracks.isEmpty()){
                isSomeTracks = true;
                break;
            }
        }

        MapLayerManager mlManager = MapLayerManager.getInstance(owner);
        boolean isSomeMapLayers = false;
        for(String mid : missionIds ){
            // A layer volume above zero for any collected mission is enough to offer map-data
            // removal.
            long size = mlManager.getVolume(mid);
            if(size>0){
                isSomeMapLayers = true;
                break;
            }
        }

        // instantiate the dialog box
        LayoutInflater inflater = getLayoutInflater();
        View messageDialogView = inflater.inflate(R.layout.checkbox_dialog, null);

        LinearLayout container = messageDialogView.findViewById(R.id.container);
        CheckBox checkObservations = messageDialogView.findViewById(R.id.checkBoxObs);
        CheckBox checkTracks = messageDialogView.findViewById(R.id.checkBox_tracks);
        CheckBox checkMapData = messageDialogView.findViewById(R.id.checkBoxMapData);

        // Each checkbox is shown and pre-checked only when there is something of its kind to
        // delete; otherwise it is hidden.
        if(!obsToDelete.isEmpty()){
            checkObservations.setVisibility(View.VISIBLE);
            checkObservations.setText(R.string.delete_associated_observations);
            checkObservations.setChecked(true);
        }else
            checkObservations.setVisibility(View.GONE);

        if(isSomeTracks){
            checkTracks.setVisibility(View.VISIBLE);
            checkTracks.setText(R.string.delete_tracks);
            checkTracks.setChecked(true);
        }else
            checkTracks.setVisibility(View.GONE);

        if(isSomeMapLayers){
            checkMapData.setVisibility(View.VISIBLE);
            checkMapData.setText(R.string.delete_associated_map_layers);
            checkMapData.setChecked(true);
            // When shown, the map-data box is checked and cannot be changed, so layer directories
            // are always removed with these missions.
            checkMapData.setEnabled(false);
            checkMapData.setClickable(false);
        }else
            checkMapData.setVisibility(View.GONE);

        if(!missionToBeDeleted.isEmpty()){
            TextView tv = new TextView(getContext());
            StringBuilder missionsTitle = new StringBuilder();
            for(Mission m : missionToBeDeleted)
                missionsTitle.append("\"").append(m.getTitle().trim()).append("\"").append(", ");//title

            // Titles North and East first build "North", "East", with a trailing comma and space;
            // dropping the last two characters gives "North", "East".
            missionsTitle.delete(missionsTitle.length()-2,missionsTitle.length()); //delete the last ", "
            tv.setText(getActivity().getResources().getQuantityString(R.plurals.number_mission,
                    missionToBeDeleted.size(), missionsTitle.toString()));
            container.addView(tv);
        }

        // if there is neither observations nor tracks nor mapData just show a simple Toast to confirm
        if(obsToDelete.isEmpty() && !isSomeTracks  && !isSomeMapLayers && missionToBeDeleted.isEmpty() ){
            model.removeAll(missions);
            if(actionMode != null)
                actionMode.finish();
            refreshAdapter();
            Toast.makeText(getActivity(), R.string.missions_removed , Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.delete_missions);
        builder.setView(messageDialogView);

        // The checkboxes themselves are passed rather than their states, so they are read when Yes
        // is pressed.
        builder.setPositiveButton(R.string.yes, new MyMissionsDeleteListener(this, checkObservations, obsModel, obsToDelete, checkTracks, missionIds, tracksManager, checkMapData, mlManager, missions));

        // Pressing No removes nothing and leaves the action mode open.
        builder.setNegativeButton(R.string.no, null);
        // Create the AlertDialog object and return it
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes the same values as the listener built above, plus the dialog and button index in the
     * shape of a click callback. Each kind of linked data is removed only if its box is checked
     * when this runs.
     */
    void deleteAssociatedResources(CheckBox checkObservations, ObservationManager obsModel, List<Observation> obsToDelete, CheckBox checkTracks, Set<String> missionIds, GPSTrackManager tracksManager, CheckBox checkMapData, MapLayerManager mlManager, List<Mission> missions, DialogInterface dialogInterface, int i) {
        //delete the observations
        if(checkObservations.isChecked())
            obsModel.removeAll(obsToDelete);

        //delete missions tracks 
        if(checkTracks.isChecked()){
            for(String mid : missionIds){
                // Tracks are removed only for the collected ids, so performed-and-uploaded
                // missions keep theirs.
                tracksManager.removeAll(mid);
            }
        }

        if(checkMapData.isChecked()){
            for(String mid : missionIds ) {
                mlManager.removeLayerDir(mid);
            }
        }

        // Every selected mission is removed, whatever the boxes say.
        model.removeAll(missions);

        adapter.notifyDataSetChanged();

        // Finishing the mode leads into onDestroyActionMode, which empties the selection and
        // refreshes the list.
        if(actionMode != null)
            actionMode.finish();

        // The toast shows only when some mission was not both performed and uploaded. Deleting
        // only such missions shows no toast.
        if(!missionIds.isEmpty())
            Toast.makeText(getActivity(), R.string.missions_removed , Toast.LENGTH_SHORT).show();
    }
}
