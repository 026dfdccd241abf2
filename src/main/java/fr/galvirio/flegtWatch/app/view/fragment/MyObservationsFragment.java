/*
 * Lists the user's observations in a RecyclerView, with search, ordering and MIME-type filtering
 * from the options menu, a button to create an observation, and a tap to open one in detail. A
 * long press starts a contextual action mode in which taps toggle items in the shared selected
 * list, which can then be deleted after confirmation or attached to an opened mission.
 * ObservationManager is the single data source: a tap marks an observation as selected in it
 * before the detail screen opens, and refreshAdapter copies its list and the current selection
 * into the adapter. Column count, selection, mode flag and adapter go into the saved bundle and
 * are read back in onCreateView, which restarts the action mode when it was on.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import android.app.AlertDialog;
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;
import fr.galvirio.flegtWatch.app.recycler.ClickListener;
import fr.galvirio.flegtWatch.app.recycler.RecyclerTouchListener;
import fr.galvirio.flegtWatch.app.recycler.adapter.ObservationRecycleViewAdapter;
import fr.galvirio.flegtWatch.app.view.activity.CreateObservationActivity;
import fr.galvirio.flegtWatch.app.view.activity.ObservationDetailActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a list of Observations.
 */
public class MyObservationsFragment extends Fragment
{

    /**
     * Argument key read in onCreate; a column count of 1 or less gives a linear list, anything
     * larger a grid with that many columns.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int columnCount = 1;
    private RecyclerView rv;
    private ActionMode actionMode;
    private ObservationManager model;
    private ObservationRecycleViewAdapter adapter;
    /**
     * Observations ticked in multi-select mode; the list is replaced rather than cleared when the
     * mode starts or ends, and refreshAdapter hands it to the adapter by reference.
     */
    private ArrayList<Observation> selected = new ArrayList<>();
    private boolean isMultiSelectMode = false;
    public String fragmentName;
    /**
     * One tick per filter criterion in the order image, video, audio, text, matching the arrays
     * built in filter(); being a field, the dialog reopens with the previous ticks.
     */
    boolean[] checkedItems = {false, false, false, false};
    /**
     * Receives taps and long presses with their list position from the RecyclerTouchListener
     * attached in onCreateView.
     */
    private final ClickListener clickListener = new ClickListener()
    {
        @Override
        public void onClick(View v, int pos)
        {
            if (isMultiSelectMode)
                multiSelect(pos);
            else
            {
                // If select throws IllegalArgumentException the detail screen is not started and
                // the tap has no effect.
                try
                {
                    model.select(adapter.observations.get(pos));
                    Intent i = new Intent(getContext(), ObservationDetailActivity.class);
                    startActivity(i);
                }
                catch (IllegalArgumentException e)
                {
                    // TODO une erreur s'est produite dans ObservationManager.select()
                }
            }
        }

        @Override
        public void onLongClick(View v, int pos)
        {
            // The mode starts only once; a new list drops any earlier selection, and the pressed
            // item is then toggled in every case, so a long press on an already selected item in
            // the mode deselects it.
            if (!isMultiSelectMode)
            {
                selected = new ArrayList<>();
                isMultiSelectMode = true;
                if (actionMode == null)
                    actionMode = v.startActionMode(actionModeCallback);
            }
            multiSelect(pos);
        }
    };

    private ActionMode.Callback actionModeCallback = new ActionMode.Callback()
    {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.attach_delete_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the framework the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            switch (item.getItemId())
            {
                case R.id.obs_attach_multi:
                    chooseMission(actionMode);
                    return true;
                case R.id.obs_delete_multi:
                    // With nothing selected the zero-case string is used, otherwise the plural
                    // string matching the count, and the count is then formatted into it.
                    int number = selected.size();
                    String deleteMsg = selected.size() == 0 ? getContext().getResources().getString(R.string.delete_confirmation_zero) :
                            getContext().getResources().getQuantityString(R.plurals.number_item, selected.size());
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(String.format(deleteMsg, number))
                            .setPositiveButton(android.R.string.ok, (d, w) -> {
                                // Finishing the mode runs onDestroyActionMode, which resets the
                                // selection and refreshes the list after the removal.
                                model.removeAll(selected);
                                adapter.notifyDataSetChanged();
                                if (actionMode != null)
                                    actionMode.finish();
                            })
                            .setNegativeButton(R.string.cancel, (d, w) -> {
                            });

                    // Create the AlertDialog object and show it
                    builder.create().show();
                    return true;
                default:
                    return false;
            }
        }

        // Resets every piece of multi-select state and redraws so no item stays highlighted;
        // onStop also calls this directly.
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            actionMode.finish();
            actionMode = null;
            isMultiSelectMode = false;
            selected = new ArrayList<>();
            refreshAdapter();
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MyObservationsFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null)
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        // Used as the action bar title each time the fragment resumes.
        fragmentName = getString(R.string.nav_my_observations);
        model = ObservationManager.getInstance(getActivity().getApplication());
        // Only the first list delivered builds the adapter; later deliveries leave it unchanged,
        // and the latest data reaches it through refreshAdapter instead.
        model.observeObservations(getActivity(), (obs) -> {
            if (adapter == null)
                adapter = new ObservationRecycleViewAdapter(obs);
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_my_observations_list, container, false);

        // After recreation the adapter from the bundle replaces the one built in onCreate, and
        // when multi-select was on the mode is restarted and each saved observation is toggled
        // back into the new, empty selection.
        if (savedInstanceState != null)
        {
            ArrayList<Observation> sel = savedInstanceState.getParcelableArrayList("selected");
            columnCount = savedInstanceState.getInt("columnCount");
            isMultiSelectMode = savedInstanceState.getBoolean("isMultiSelectMode");
            adapter = savedInstanceState.getParcelable("adapter");
            if (isMultiSelectMode)
            {
                actionMode = getActivity().startActionMode(actionModeCallback);
                for (Observation obs : sel)
                    multiSelect(obs); // it will refresh adapter automatically
                refreshAdapter();

            }
        }
        // No observation stays marked as selected in the model while the list is shown.
        if (model != null)
            model.deselect();
        FloatingActionButton fab_new = view.findViewById(R.id.fab_add_obs);
        fab_new.setOnClickListener((v) -> startActivity(new Intent(getActivity(), CreateObservationActivity.class)));
        // Set the adapter
        if (view.findViewById(R.id.obs_list) instanceof RecyclerView)
        {
            Context context = view.getContext();
            rv = view.findViewById(R.id.obs_list);

            rv.addItemDecoration(new DividerItemDecoration(rv.getContext(), DividerItemDecoration.VERTICAL));
            rv.setItemAnimator(new DefaultItemAnimator());
            // Routes taps and long presses on rows to clickListener with the row position.
            rv.addOnItemTouchListener(new RecyclerTouchListener(context, rv, clickListener));

            if (columnCount <= 1)
                rv.setLayoutManager(new LinearLayoutManager(context));
            else
                rv.setLayoutManager(new GridLayoutManager(context, columnCount));

            // The adapter is attached only when one exists, and never over an adapter already set
            // on the list.
            if (adapter != null && rv.getAdapter() == null)
                rv.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Clears any selection left in the model, for example by a tap that opened the detail
        // screen.
        model.deselect();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        setActionBar();
        // Pulls the model's current list each time the fragment comes back to the front.
        refreshAdapter();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Multi-select ends whenever the fragment stops, through the same reset used when the user
        // closes the mode.
        if (actionMode != null)
            actionModeCallback.onDestroyActionMode(actionMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // These keys must match those read back in onCreateView.
        outState.putInt("columnCount", columnCount);
        outState.putParcelableArrayList("selected", selected);
        outState.putBoolean("isMultiSelectMode", isMultiSelectMode);
        outState.putParcelable("adapter", adapter);
        rv.getLayoutManager().onSaveInstanceState();
        super.onSaveInstanceState(outState);
    }

    private void setActionBar()
    {
        // The host activity is assumed to be an AppCompatActivity; any other host fails this cast.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar ab = activity.getSupportActionBar();
        if (ab != null)
            ab.setTitle(fragmentName);
    }

    /**
     * Ajout de l'icône show more dans la barre d'action
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.manage_list, menu);

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem search = menu.findItem(R.id.app_bar_search);
        SearchView searchView = (SearchView) search.getActionView();
        // The keyboard shows a Done action instead of a search action.
        searchView.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
        {

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText)
            {
                // Every keystroke re-filters the adapter; returning false leaves the default
                // handling in place.
                adapter.getFilter().filter(newText);
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.app_bar_search:
                refreshAdapter();
                return true;
            case R.id.order:
                // Sorting is delegated to the adapter, which gets the activity.
                adapter.order(getActivity());
                return true;
            case R.id.filter:
                filter();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void filter()
    {
        // Both arrays must keep the same order and length as checkedItems, since index k ties a
        // tick to its MIME type and its label.
        String[] criteria = {Resource.ResourceType.IMAGE.getMimeType(),
                Resource.ResourceType.VIDEO.getMimeType(),
                Resource.ResourceType.AUDIO.getMimeType(),
                Resource.ResourceType.TEXT.getMimeType()};
        String[] itemNames = {getResources().getString(R.string.image),
                getResources().getString(R.string.video),
                getResources().getString(R.string.audio),
                getResources().getString(R.string.text)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.filter_by)
                .setMultiChoiceItems(itemNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b)
                    {
                        // The array changes as each box is toggled, before any button is pressed.
                        checkedItems[i] = b;
                    }
                })
                .setPositiveButton(R.string.apply, (d, w) -> {
                    String[] typeSelected = new String[criteria.length];
                    int j = 0;
                    // Builds the chosen MIME types packed at the front, in criteria order, from the
                    // ticks as applied; with image and audio ticked, slot 0 holds the image type
                    // and slot 1 the audio type.
                    for (int k = 0; k < criteria.length; k++)
                    {
                        if (checkedItems[k])
                        {
                            typeSelected[j] = criteria[k];
                            j++;
                        }
                    }
                    // Slots past the ticked count stay null; with image and audio ticked, slots 2
                    // and 3 are null, and with nothing ticked all four are.
                    adapter.filterByMimeType(typeSelected);
                })
                .setNegativeButton(R.string.cancel, (d, w) -> d.dismiss())
                .setNeutralButton(R.string.reset, (d, w) -> {
                    // Reset clears every tick and removes the adapter's filter.
                    for (int k = 0; k < checkedItems.length; k++)
                        checkedItems[k] = false;
                    adapter.resetFilter();
                });
        builder.create().show();

    }

    private void chooseMission(ActionMode actionMode)
    {
        MissionManager mm = MissionManager.getInstance(getActivity().getApplication());
        // The copy fixes the order so a position chosen in the dialog maps to the mission whose
        // title sits at the same index of missionList.
        final List<Mission> missions = new ArrayList(mm.getOpenedMissions());
        final String[] missionList = new String[missions.size()];
        int i = 0;
        for (Mission m : missions)
        {
            missionList[i] = m.getTitle();
            i++;
        }

        // définit l'écouteur pour la zone de liste à choix unique

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            // Shadows the fragment's selected list, which is why the loop below names
            // MyObservationsFragment.this.selected; -1 means no mission chosen yet.
            private int selected = -1;

            @Override
            public void onClick(DialogInterface di, int selection)
            {
                // The same listener serves list taps, OK and Cancel; the button constants are
                // negative, so list positions 0 and up fall to the default branch.
                switch (selection)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                        selected = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        if (this.selected >= 0)
                        {
                            for (Observation o : MyObservationsFragment.this.selected)
                            {
                                // Only observations without a mission are attached; with three
                                // selected and one already attached, choosing a mission edits the
                                // other two.
                                if (o.getMissionId() == null)
                                {
                                    o.setMissionId(missions.get(this.selected).getMissionId());
                                    model.edit(o);
                                }
                            }
                        }
                        // OK ends multi-select even when no mission was chosen, while Cancel
                        // leaves the mode open.
                        if (actionMode != null)
                            actionMode.finish();
                        break;
                    default:
                        this.selected = selection;
                        break;
                }
            }

        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.choose_mission);
        // Starting at -1 shows the list with no mission checked.
        builder.setSingleChoiceItems(missionList, -1, listener);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(R.string.cancel, listener);
        builder.create().show();
    }

    /**
     * Positions come from the touch listener, so anything at or past the end of the list shown is
     * ignored.
     */
    private void multiSelect(int position)
    {
        if (actionMode != null)
        {
            List<Observation> observations = adapter.observations;
            if (position < observations.size())
                multiSelect(observations.get(position));
        }
    }

    private void multiSelect(Observation obs)
    {
        if (actionMode != null)
        {
            // A second selection of the same observation removes it.
            if (selected.contains(obs))
                selected.remove(obs);
            else
                selected.add(obs);
            // The title shows the selection count and is empty at zero, while the mode itself
            // stays open.
            if (selected.size() > 0)
                actionMode.setTitle("" + selected.size());
            else
                actionMode.setTitle("");
            // refreshAdapter then pushes the updated selection and the model's latest list to the
            // adapter.
            adapter.notifyDataSetChanged();
            refreshAdapter();
        }
    }

    /**
     * Pushes the current selection and the model's latest list to the adapter, which filters and
     * sorts its own copy of that list again.
     */
    public void refreshAdapter()
    {
        adapter.selected = selected;
        adapter.updateSearchList(model.getObservations());
        adapter.notifyDataSetChanged();
    }
}
