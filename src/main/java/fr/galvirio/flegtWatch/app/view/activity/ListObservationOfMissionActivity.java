/*
 * Shows, read-only, the observations attached to one mission, which is taken from the saved state
 * or from the intent extra "mission". The list is filtered from all observations held by
 * ObservationManager and shown in a RecyclerView. A tap selects the observation in the manager and
 * opens ObservationDetailActivity, which is expected to read that selection. Each onStart clears
 * the selection and rebuilds the list, so the shared model is back in a neutral state and shows
 * any changes whenever this screen returns.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.recycler.ClickListener;
import fr.galvirio.flegtWatch.app.recycler.RecyclerTouchListener;
import fr.galvirio.flegtWatch.app.recycler.adapter.ObservationRecycleViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The add button is hidden because observations are only listed here, never created.
 */
public class ListObservationOfMissionActivity extends AppCompatActivity {

    /**
     * Mission whose observations are listed; it is kept in the saved state so a recreation shows
     * the same list.
     */
    private Mission mission;

    /**
     * The application model.
     */
    private ObservationManager model;

    /**
     * The adapted list of observation.
     */
    private List<Observation> observations = new ArrayList<>();

    /**
     * The number of columns in the list.
     */
    private int columnCount = 1;

    /**
     * Created in onCreate only when obs_list is a RecyclerView; onStart then refreshes it.
     */
    private ObservationRecycleViewAdapter adapter = null;

    private final ClickListener clickListener = new ClickListener() {

        @Override
        public void onClick(View view, int position) {
            // The position indexes the list that was last handed to the adapter, which is the same
            // list object this field holds.
            final Observation o = observations.get(position);
            model.select(o);
            Intent intent = new Intent(ListObservationOfMissionActivity.this, ObservationDetailActivity.class);
            startActivity(intent);
        }

        @Override
        public void onLongClick(View view, int position) {
            // Not implemented
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(getString(R.string.observations_attached));
        }
        setContentView(R.layout.fragment_my_observations_list);
        ((FloatingActionButton) findViewById(R.id.fab_add_obs)).hide();
        // Saved state wins over the intent, and if neither holds a mission the list stays empty.
        if (savedInstanceState != null) {
            this.mission = savedInstanceState.getParcelable("mission");
        }
        else {
            Bundle args = getIntent().getExtras();
            if(args != null && args.containsKey("mission")) {
                this.mission = getIntent().getExtras().getParcelable("mission");
            }
        }
        model = ObservationManager.getInstance(getApplication());
        View observationItemList = findViewById(R.id.obs_list);
        // Set the adapter
        if (observationItemList instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) observationItemList;
            rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), DividerItemDecoration.VERTICAL));
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.addOnItemTouchListener(new RecyclerTouchListener(this, rv, clickListener));
            // With the default of one column a linear list is used; a larger count switches to a
            // grid.
            if (columnCount <= 1) {
                rv.setLayoutManager(new LinearLayoutManager(this));
            }
            else {
                rv.setLayoutManager(new GridLayoutManager(this, columnCount));
            }
            setObservationsList();
            adapter = new ObservationRecycleViewAdapter(observations);
            rv.setAdapter(adapter);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(model != null) {
            // The selection is cleared on each return so a stale observation is not treated as
            // selected.
            model.deselect(); // clear the selection
        }
        // The list is rebuilt on every start and handed to the adapter, so changes made in the
        // detail screen appear on return.
        setObservationsList();
        adapter.updateSearchList(observations);
        adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("mission", mission);
    }

    /**
     * Fills the list in place: it is cleared first, so repeated calls never duplicate entries. If
     * the mission or the model is missing, the previous contents are left untouched.
     */
    private void setObservationsList() {
        if(mission != null && model != null) {
            observations.clear();
            for(Observation o : model.getObservations()) {
                // An observation is kept only when it reports being attached to this mission's id.
                if(o.isAttachedTo(mission.getMissionId())) {
                    observations.add(o);
                }
            }
        }
    }

}
