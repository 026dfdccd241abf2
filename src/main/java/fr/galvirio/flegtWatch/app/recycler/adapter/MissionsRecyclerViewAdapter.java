/*
 * Backs a RecyclerView list of missions. The user can narrow it by title search through getFilter
 * or by monitored-area title through filterByMA, and reorder it through the sort methods or the
 * order dialog. Every filter rebuilds missions from missionListFull, records itself in lastFilter
 * and clears order, while every sort records its comparator in order. updateSearchList then
 * refreshes missionListFull and replays the last filter followed by the last sort. Only missions
 * and selected are written to a Parcel, so a restored adapter starts with no filter and no sort,
 * and its visible list becomes its full list. ViewHolder.bind paints each row and highlights it
 * when the mission is in selected.
 */
package fr.galvirio.flegtWatch.app.recycler.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * missions is the visible list that filters and sorts act on. missionListFull is the snapshot of
 * the caller's missions that filters read from. selected holds the missions drawn highlighted.
 */
public class MissionsRecyclerViewAdapter extends RecyclerView.Adapter<MissionsRecyclerViewAdapter.ViewHolder>
        implements Parcelable, Filterable {

    /**
     * Required by the Parcelable contract; it rebuilds adapters through the private Parcel
     * constructor.
     */
    public static final Creator<MissionsRecyclerViewAdapter> CREATOR = new Creator<MissionsRecyclerViewAdapter>() {
        @Override
        public MissionsRecyclerViewAdapter createFromParcel(Parcel source) {
            return new MissionsRecyclerViewAdapter(source);
        }

        @Override
        public MissionsRecyclerViewAdapter[] newArray(int size) {
            return new MissionsRecyclerViewAdapter[size];
        }
    };
    /**
     * Key of the last choice confirmed in the order dialog; its empty start value makes the dialog
     * preselect date descending.
     */
    private String orderedBy = "";
    /**
     * The adapter's own copy, so filtering and sorting never change the caller's list.
     */
    public List<Mission> missions;
    /**
     * Filled at construction and refreshed only by updateSearchList. Missions the caller adds
     * later stay out of filter results until it is called.
     */
    private final List<Mission> missionListFull;
    public List<Mission> selected;
    /**
     * The last filter or search, run again by updateSearchList, and the sort shown after it.
     */
    private Runnable lastFilter = this::resetFilter;
    /**
     * Comparator of the current sort, or null when the list is in filter order.
     */
    private Comparator<Mission> order;



    private Filter missionFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Mission> filteredList = new ArrayList<>();
            // The length test runs before trimming, so a constraint of only spaces trims to an
            // empty string that every title contains, and all missions match.
            if( constraint == null || constraint.length() == 0 ) {
                filteredList.addAll(missionListFull);
            } else{
                // Both sides are lowercased with the default locale, so " Foo " becomes "foo" and
                // matches a title such as "My FOO mission".
                String filter = constraint.toString().toLowerCase(Locale.getDefault()).trim();
                for( Mission mission : missionListFull) {
                    if(mission.getTitle().toLowerCase(Locale.getDefault()).contains(filter)) {
                        filteredList.add(mission);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = filteredList;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replays by filtering again on the calling thread, because updateSearchList needs the
            // result at once rather than from the background pass Filter normally uses.
            lastFilter = () -> publishResults(constraint, performFiltering(constraint));
            // The new results come in missionListFull order, so any earlier sort no longer
            // applies.
            order = null;
            missions.clear();
            if( results != null && results.values != null) {
                Collection<Mission> list = (Collection<Mission>) results.values;
                missions.addAll(list);
            }
            notifyDataSetChanged();
        }
    };

    /**
     * The full list is rebuilt from the missions that were visible when written, so a filtered
     * list is restored as the whole list.
     */
    private MissionsRecyclerViewAdapter(Parcel source) {
        this.missions = source.createTypedArrayList(Mission.CREATOR);
        this.selected = source.createTypedArrayList(Mission.CREATOR);
        missionListFull = new ArrayList<>(missions);
    }

    public MissionsRecyclerViewAdapter(List<Mission> items) {
        this.missions = new ArrayList<>(items);
        this.selected = new ArrayList<>();
        // Copied a second time so that missions and missionListFull are separate lists; otherwise
        // clearing missions during a filter would empty the source too.
        missionListFull = new ArrayList<>(this.missions);
    }

    /**
     * Returns the live visible list, not a copy, so edits to it change what the adapter shows.
     */
    public List<Mission> getList() {
        return this.missions;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_my_missions_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.bind(missions.get(position));
    }

    @Override
    public int getItemCount() {
        return missions.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor: missions first,
        // then selected.
        dest.writeTypedList(this.missions);
        dest.writeTypedList(this.selected);
    }

    @Override
    public Filter getFilter() {
        return this.missionFilter;
    }

    /**
     * Call this with the caller's missions after they change. The last filter or search and the
     * sort after it are applied again to them.
     */
    public void updateSearchList(List<Mission> items) {
        // Saved first because lastFilter.run resets order to null; the sort below puts it back.
        // For example, after a title search and sortByVolumeDesc, new items are searched again and
        // then sorted by volume descending.
        Comparator<Mission> sort = order;
        missionListFull.clear();
        missionListFull.addAll(items);
        lastFilter.run();
        if (sort != null)
            Collections.sort(this.missions, order = sort);
    }

    public void filterByMA(String[] titles) {
        List<Mission> filteredList = new ArrayList<>();
        // Results are grouped in the order of titles and, within each title, keep missionListFull
        // order.
        for(String title : titles) {
            for (Mission mission : this.missionListFull) {
                // The null check skips missions without a monitored area; an area listed twice in
                // titles adds its missions twice.
                if( mission.getMonitoredAreaTitle() != null && mission.getMonitoredAreaTitle().equals(title) ) {
                    filteredList.add(mission);
                }
            }
        }
        // Captures titles so updateSearchList can rerun the same area filter on new data.
        lastFilter = () -> filterByMA(titles);
        order = null;
        this.missions.clear();
        this.missions.addAll(filteredList);
        notifyDataSetChanged();
    }

    public void resetFilter() {
        // Registers itself so updateSearchList shows the whole refreshed list.
        lastFilter = this::resetFilter;
        order = null;
        this.missions.clear();
        this.missions.addAll(this.missionListFull);
        notifyDataSetChanged();
    }

    public List<Mission> sortByDateAsc() {
        // Sorts in place and stores the comparator in order so updateSearchList can reapply it;
        // the returned list is the live visible one.
        Collections.sort(this.missions, order = Mission.sortByDateAsc);
        notifyDataSetChanged();
        return this.missions;
    }

    public List<Mission> sortByDateDesc() {
        Collections.sort(this.missions, order = Mission.sortByDateDesc);
        notifyDataSetChanged();
        return this.missions;
    }

    public List<Mission> sortByVolumeAsc() {
        Collections.sort(this.missions, order = Mission.sortByVolumeAsc);
        notifyDataSetChanged();
        return this.missions;
    }

    public List<Mission> sortByVolumeDesc() {
        Collections.sort(this.missions, order = Mission.sortByVolumeDesc);
        notifyDataSetChanged();
        return this.missions;
    }

    public void order(Activity activity) {
        // Inflate the layout for the dialog and connect the radio button to their var
        LayoutInflater li = activity.getLayoutInflater();
        View v = li.inflate(R.layout.order_dialog, null);
        final RadioButton dateAscButton = (RadioButton) v.findViewById(R.id.date_asc);
        final RadioButton dateDescButton = (RadioButton) v.findViewById(R.id.date_desc);
        final RadioButton volumeAscButton = (RadioButton) v.findViewById(R.id.volume_asc);
        final RadioButton volumeDescButton = (RadioButton) v.findViewById(R.id.volume_desc);
        // Check for the already ordered one and check radio button to display the state
        if( orderedBy.equals("dateAsc") ) dateAscButton.setChecked(true);
        else if( orderedBy.equals("volAsc") ) volumeAscButton.setChecked(true);
        else if( orderedBy.equals("volDesc") ) volumeDescButton.setChecked(true);
        else dateDescButton.setChecked(true);

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // orderedBy changes only when OK is pressed; cancel closes the dialog and keeps the
        // current sort and key.
        builder.setTitle(R.string.order_by)
               .setView(v)
               .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                   // The checks mirror the preselection above, with date descending as the
                   // fallback when no other button is checked.
                   if( dateAscButton.isChecked() ) {
                       sortByDateAsc();
                       orderedBy = "dateAsc";
                   }
                   else if( volumeAscButton.isChecked() ) {
                       sortByVolumeAsc();
                       orderedBy = "volAsc";
                   }
                   else if( volumeDescButton.isChecked() ) {
                       sortByVolumeDesc();
                       orderedBy = "volDesc";
                   }
                   else {
                       sortByDateDesc();
                       orderedBy = "dateDesc";
                   }
               })
               .setNegativeButton(R.string.cancel, (dialogInterface, i) -> dialogInterface.cancel());
        // Create the AlertDialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * Holds the row views of one list item; it is an inner class so bind can read selected.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View view;
        public final TextView userId;
        public final TextView title;
        public final TextView date;
        public final TextView status;
        public final TextView volume;
        public final ImageView image;

        public ViewHolder(View view) {
            super(view);
            this.view = view;
            this.image = (ImageView) view.findViewById(R.id.mission_user_img);
            this.userId = (TextView) view.findViewById(R.id.mission_user);
            this.title = (TextView) view.findViewById(R.id.mission_title);
            this.date = (TextView) view.findViewById(R.id.mission_date);
            this.status = (TextView) view.findViewById(R.id.mission_status);
            this.volume = (TextView) view.findViewById(R.id.mission_volume);
        }

        private void bind(Mission mission) {
            // A null mission leaves the recycled row showing whatever it held before.
            if( mission != null ) {
                // Membership uses Mission's equals. The background is set in both branches because
                // recycled rows keep their old color.
                if (selected.contains(mission)) {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.delete));
                } else {
                    view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.transparent));
                }

                // A null user id is shown as the R.string.me text.
                this.userId.setText((mission.getUserId() == null ? this.view.getResources().getString(R.string.me) : mission.getUserId()));
                this.title.setText(mission.getTitle());
                this.date.setText(Tools.getDateAsString(this.view.getContext(), mission.getCreationDate()));
                this.status.setText(mission.getProgressStatus().getProgress(this.view.getContext()));
                String volText = Tools.stringifyVolume(this.view.getContext(), mission.getVolume());
                this.volume.setText(volText);
            }
        }
    }
}
