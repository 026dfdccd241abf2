/*
 * Shows observations in a RecyclerView list, with a case-insensitive title search, a MIME-type
 * filter, a date sort picked in a dialog and a highlight for selected rows. It keeps two lists:
 * observationListFull is the source every filter reads, and observations is the shown list that
 * filters refill and sorts reorder in place. Each filter stores itself in lastFilter and clears
 * order, so updateSearchList can take new data, run the same filter again and put back the last
 * sort. ViewHolder binds each row and starts a LoadThumbnailTask for image and video resources,
 * and the adapter can be written to and rebuilt from a Parcel.
 */
package fr.galvirio.flegtWatch.app.recycler.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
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
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.model.Resource;
import fr.galvirio.flegtWatch.app.utils.Tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class ObservationRecycleViewAdapter extends RecyclerView.Adapter<ObservationRecycleViewAdapter.ViewHolder> implements Parcelable, Filterable {

    /**
     * The adapter's own copy, so filtering and sorting never change the caller's list.
     */
    public List<Observation> observations;
    /**
     * Rows whose item is in this list get the delete background color; membership is tested with
     * List.contains, so it rests on Observation's equals. It is parceled right after the shown
     * list.
     */
    public List<Observation> selected;
    /**
     * Source list for searches, the MIME filter and resetFilter; only the constructors and
     * updateSearchList replace it.
     */
    private List<Observation> observationListFull;
    /**
     * Set to "dateAsc" or "dateDesc" only when the sort dialog's OK is pressed; while it is empty
     * the dialog preselects descending.
     */
    private String orderedBy = "";
    /**
     * The last filter or search, run again by updateSearchList, and the sort shown after it.
     */
    private Runnable lastFilter = this::resetFilter;
    /**
     * Comparator of the sort applied since the last filter, or null when the shown list is in
     * source order.
     */
    private Comparator<Observation> order;

    /**
     * Only the shown and selected lists are read back, in the same order writeToParcel writes
     * them. The snapshot is rebuilt from the shown list.
     */
    private ObservationRecycleViewAdapter(Parcel in) {
        observations = in.createTypedArrayList(Observation.CREATOR);
        selected = in.createTypedArrayList(Observation.CREATOR);
        // lastFilter and order keep their defaults, so a restored adapter acts as if reset and
        // unsorted.
        observationListFull = new ArrayList<>(observations);
    }

    public ObservationRecycleViewAdapter(List<Observation> observations) {
        this.observations = new ArrayList<>(observations);
        this.selected = new ArrayList<>();
        // A separate copy from the shown list: filters clear observations in place, which would
        // empty the source too if both fields held one list.
        this.observationListFull = new ArrayList<>(observations);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_my_observations_list_item, parent, false);

        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Positions index the shown, filtered list, not the source list.
        holder.bind(observations.get(position));
    }

    @Override
    public int getItemCount() {
        return observations.size();
    }

    @Override
    public Filter getFilter() {
        // The same Filter each time; Android's Filter runs performFiltering on a worker thread and
        // publishResults on the UI thread.
        return observationFilter;
    }

    private Filter observationFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Builds a new list from the source rather than editing observations, since this may
            // run off the UI thread.
            List<Observation> filteredList = new ArrayList<>();

            if (constraint == null || constraint.length() == 0) {
                filteredList.addAll(observationListFull);
            } else {
                // Both sides are lowercased in the default locale, so the match is a
                // case-insensitive substring; "  Oak " becomes "oak" and matches a title "Old OAK
                // tree". A constraint of only spaces passes the length test, trims to "" and so
                // matches every title.
                String filterPattern = constraint.toString().toLowerCase(Locale.getDefault()).trim();
                for (Observation obs : observationListFull) {
                    if (obs.getTitle().toLowerCase(Locale.getDefault()).contains(filterPattern)) {
                        filteredList.add(obs);
                    }
                }
            }

            FilterResults results = new FilterResults();
            results.values = filteredList;

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The stored rerun calls performFiltering directly on the current thread and publishes
            // at once, which stores the same rerun again.
            lastFilter = () -> publishResults(constraint, performFiltering(constraint));
            // Filtered items come in source order, so no sort is in effect any more.
            order = null;
            // Cleared and refilled rather than replaced, so a list returned by the sort methods
            // stays the one that is shown.
            observations.clear();
            if (results != null && results.values != null) {
                // results.values is an Object, so it is cast back to the list that
                // performFiltering built.
                Collection<?> filtered = (Collection<?>) results.values;
                observations.addAll((Collection<? extends Observation>) filtered);
            }
            notifyDataSetChanged();
        }
    };

    /**
     * Call this with the caller's observations after they change, otherwise later searches and
     * resets bring back the old contents. The last filter or search and the sort after it are
     * applied again to them.
     */
    public void updateSearchList(List<Observation> observations) {
        // Saved first because running any filter sets order to null. Example: sorted by date
        // descending, then searched for "oak"; new data is searched for "oak" again and then
        // sorted descending again.
        Comparator<Observation> sort = order;
        observationListFull = new ArrayList<>(observations);
        lastFilter.run();
        if (sort != null)
            Collections.sort(this.observations, order = sort);
    }

    /**
     * Keeps observations whose resource MIME type contains any given type, lowercased; "IMAGE"
     * becomes "image" and matches "image/jpeg". Observations without a resource or MIME type are
     * dropped, null types are skipped, and no types at all shows an empty list.
     */
    public void filterByMimeType(String... types) {
        List<Observation> filteredList = new ArrayList<>();

        for (Observation obs : observationListFull) {
            Resource res = obs.getResource();

            if (res != null) {
                String mimeType = res.getMimeType();

                if (mimeType != null) {
                    for (String type : types) {
                        if (type != null && mimeType.contains(type.toLowerCase(Locale.getDefault()))) {
                            filteredList.add(obs);
                            // Stops at the first matching type, so an observation matching two
                            // types is added once.
                            break;
                        }
                    }
                }
            }
        }

        // Captures the same types array, so a rerun filters the new source the same way.
        lastFilter = () -> filterByMimeType(types);
        order = null;
        observations.clear();
        observations.addAll(filteredList);
        notifyDataSetChanged();
    }

    /**
     * Shows the whole source list in source order and records itself as the filter to rerun.
     */
    public void resetFilter() {
        lastFilter = this::resetFilter;
        order = null;
        observations.clear();
        observations.addAll(observationListFull);
        notifyDataSetChanged();
    }

    /**
     * Sorts the shown list in place and records the comparator so updateSearchList can sort again;
     * it returns the adapter's own list, not a copy.
     */
    public List<Observation> sortByDateAsc() {
        Collections.sort(observations, order = Observation.sortByDateAsc);
        notifyDataSetChanged();
        return observations;
    }

    public List<Observation> sortByDateDesc() {
        Collections.sort(observations, order = Observation.sortByDateDesc);
        notifyDataSetChanged();
        return observations;
    }

    /**
     * Preselects ascending only when the last choice was "dateAsc"; OK sorts and records the
     * choice, Cancel changes nothing.
     */
    public void order(Activity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflated with no parent because the view is handed to the dialog.
        View dialogView = inflater.inflate(R.layout.order_by_date_dialog, null);

        RadioButton sortByDateAscRadioBtn = dialogView.findViewById(R.id.date_asc);
        RadioButton sortbyDateDescRadioBtn = dialogView.findViewById(R.id.date_desc);

        if (orderedBy.equals("dateAsc"))
            sortByDateAscRadioBtn.setChecked(true);
        else
            sortbyDateDescRadioBtn.setChecked(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.order_by_date)
                .setView(dialogView)
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {
                    if (sortByDateAscRadioBtn.isChecked()) {
                        sortByDateAsc();
                        orderedBy = "dateAsc";
                    } else {
                        sortByDateDesc();
                        orderedBy = "dateDesc";
                    }
                })
                .setNegativeButton(R.string.cancel, (dialog, id) -> dialog.cancel());

        builder.create().show();
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the shown and selected lists are written; the source, lastFilter, order and
        // orderedBy are not.
        dest.writeTypedList(observations);
        dest.writeTypedList(selected);
    }

    public static final Creator<ObservationRecycleViewAdapter> CREATOR = new Creator<ObservationRecycleViewAdapter>() {
        @Override
        public ObservationRecycleViewAdapter createFromParcel(Parcel in) {
            return new ObservationRecycleViewAdapter(in);
        }

        @Override
        public ObservationRecycleViewAdapter[] newArray(int size) {
            return new ObservationRecycleViewAdapter[size];
        }
    };


    /**
     * Inner, not static, so bind can read the adapter's selected list; it holds the row's views,
     * found once, and the thumbnail load started for its item.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final View view;
        private final TextView title;
        private final TextView date;
        private final TextView location;
        private final ImageView thumbnail;
        private final ImageView mimeType;
        private final ImageView attached;
        /**
         * Load started by the latest bind, kept so the next bind can cancel it.
         */
        private LoadThumbnailTask thumbnailTask;

        private ViewHolder(View view) {
            super(view);
            this.view = view;

            date = view.findViewById(R.id.obs_date);
            title = view.findViewById(R.id.obs_title);
            location = view.findViewById(R.id.obs_location);
            thumbnail = view.findViewById(R.id.obs_preview);
            mimeType = view.findViewById(R.id.obs_mime_type);
            attached = view.findViewById(R.id.obs_attached);
        }

        /**
         * cancel(false) does not stop the load, but AsyncTask then calls onCancelled in place of
         * onPostExecute, so the old item's bitmap never reaches this row.
         */
        private void bind(Observation item) {
            // A recycled row drops the thumbnail still loading for its earlier item.
            if (thumbnailTask != null)
                thumbnailTask.cancel(false);
            // A null item leaves the row showing what it showed before.
            if (item != null) {
                if (selected.contains(item))
                    this.view.setBackgroundColor(ContextCompat.getColor(this.view.getContext(), R.color.delete));
                else
                    this.view.setBackgroundColor(ContextCompat.getColor(this.view.getContext(), R.color.transparent));

                this.title.setText(item.getTitle());
                this.date.setText(item.getFormattedDate(this.view.getContext()));
                this.location.setText(Tools.getFormattedLocation(item.getLongitude(), item.getLatitude()));

                if (item.getMissionId() != null) // display the image for attached observation
                    this.attached.setVisibility(View.VISIBLE);
                else
                    this.attached.setVisibility(View.INVISIBLE);

                Resource resource = item.getResource();
                if (resource != null && resource.getMimeType() != null) {
                    // The placeholder is set right after the task starts; the loaded bitmap
                    // replaces it later in onPostExecute on the UI thread, or clears it when
                    // loading yields null.
                    if (resource.getMimeType().contains(Resource.ResourceType.IMAGE.getMimeType())
                        || resource.getMimeType().contains(Resource.ResourceType.VIDEO.getMimeType())) {
                        // image or video
                        thumbnailTask = (LoadThumbnailTask) new LoadThumbnailTask(this.view.getContext(), this.view).execute(resource);
                        this.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_comment_file));

                        if (resource.getMimeType().contains(Resource.ResourceType.IMAGE.getMimeType()))
                            this.mimeType.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_menu_camera));
                        else if (resource.getMimeType().contains(Resource.ResourceType.VIDEO.getMimeType()))
                            this.mimeType.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_video_black));

                        // View.setBackground exists only from Jelly Bean; older devices keep their
                        // earlier background.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            this.mimeType.setBackground(ContextCompat.getDrawable(this.view.getContext(), R.drawable.background_round));
                    } else if (resource.getMimeType().contains(Resource.ResourceType.AUDIO.getMimeType())) {
                        // audio
                        this.mimeType.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_mic_black));
                        // Audio has no thumbnail load; a fixed icon stands in.
                        this.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_audiofile_black));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            this.mimeType.setBackground(null);
                    } else {
                        // Any other MIME type is shown with comment icons.
                        this.thumbnail.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_obs_comment));
                        this.mimeType.setImageDrawable(ContextCompat.getDrawable(this.view.getContext(), R.drawable.ic_comment_black));

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            this.mimeType.setBackground(null);
                    }
                } else {
                    // No resource or type: nothing of a recycled row's earlier item stays shown.
                    this.thumbnail.setImageDrawable(null);
                    this.mimeType.setImageDrawable(null);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        this.mimeType.setBackground(null);
                }
            }
        }
    }

    /**
     * Class LoadThumbnailTask extends from AsyncTask.
     * It loads the observation media preview into the ImageView.
     */
    class LoadThumbnailTask extends AsyncTask<Resource, Void, Bitmap> {
        /**
         * Used only for its content resolver.
         */
        private Context context;
        private final ImageView thumbnail;

        public LoadThumbnailTask(Context context, View convertView) {
            this.context = context;
            // Finds the same obs_preview view the holder shows, so the result lands on the row
            // that started the task.
            this.thumbnail = (ImageView)convertView.findViewById(R.id.obs_preview);
        }

        @Override
        protected Bitmap doInBackground(Resource... params) {
            // Only the first resource passed to execute is loaded.
            Resource image = params[0];
            if (image != null) {
                Bitmap bitmap = image.getThumbnail(context.getContentResolver());

                // Crops a 64 by 64 square around the center: for a 200 by 150 bitmap it starts at
                // x 68, y 43. Bitmap.createBitmap needs the square inside the source, so both
                // sides must be at least 64 pixels.
                if (bitmap != null)
                    return Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2 - 32, bitmap.getHeight() / 2 - 32, 64, 64);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null bitmap clears the preview image.
            this.thumbnail.setImageBitmap(bitmap);
        }
    }
}
