/*
 * Checks the observations list adapter: search by title, filtering by MIME type, sorting by date,
 * replacing its list, restoring from a Parcel and binding a reused row. The filtered list is read
 * straight from the adapter's observations field. Search and type filter both start again from the
 * whole source list instead of narrowing each other's result. Search is asynchronous and is
 * awaited through its completion listener. The last test binds one view holder three times in a
 * row to check that an old thumbnail load does not show on the new observation.
 */
package fr.galvirio.flegtWatch.app.recycler.adapter;

import static fr.galvirio.flegtWatch.app.view.fragment.ObservationTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Observation;

public class ObservationRecycleViewAdapterTest extends AppTestCase {

    private static List<String> titles(List<Observation> list) {
        List<String> titles = new ArrayList<>();
        for (Observation o : list) titles.add(o.getTitle());
        return titles;
    }

    /**
     * Filter results are published asynchronously, so this blocks until the completion listener
     * has run.
     */
    private static void search(ObservationRecycleViewAdapter adapter, String query) throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        adapter.getFilter().filter(query, count -> done.set(true));
        waitFor(done::get);
    }

    @Test
    public void searchAndTypeFilterStartFromTheListAndOrderSorts() throws Exception {
        List<Observation> list = new ArrayList<>(asList(
                new Observation("Logging road", T0 + DAY, 0, 0, null, 0, "text/plain", null, false),
                new Observation("Saw", T0 + 3 * DAY, 0, 0, "file:///s.3gp", 0, "audio/3gpp", null, false),
                new Observation("Big log", T0, 0, 0, "file:///b.jpg", 0, "image/jpeg", null, false),
                new Observation("Truck", T0 + 2 * DAY, 0, 0, "file:///t.mp4", 0, "video/mp4", null, false)));
        ObservationRecycleViewAdapter adapter = new ObservationRecycleViewAdapter(list);

        // The query is trimmed and matched regardless of case; the matches keep the order they
        // have in the list.
        search(adapter, "  LOG ");
        assertEquals(asList("Logging road", "Big log"), titles(adapter.observations));
        // "Saw" was not in the search result yet shows up, so the type filter starts from the
        // whole list; type matching ignores case and null entries are skipped.
        adapter.filterByMimeType("AUDIO", "image", null, null);
        assertEquals(asList("Saw", "Big log"), titles(adapter.observations));
        // Filtering never changes the source list passed to the constructor.
        assertEquals(4, list.size());
        search(adapter, "");
        assertEquals(4, adapter.observations.size());

        adapter.sortByDateAsc();
        // Oldest first: "Big log" at T0, "Logging road" at T0 + 1 day, "Truck" at T0 + 2 days,
        // "Saw" at T0 + 3 days.
        assertEquals(asList("Big log", "Logging road", "Truck", "Saw"), titles(adapter.observations));
        adapter.filterByMimeType("video", "text");
        assertEquals(asList("Logging road", "Truck"), titles(adapter.observations));
        adapter.resetFilter();
        adapter.sortByDateDesc();
        assertEquals(asList("Saw", "Truck", "Logging road", "Big log"), titles(adapter.observations));
    }

    @Test
    public void updateSearchListAppliesTheLastFilterAndSortToTheNewList() {
        Observation note = new Observation("Note", T0, 0, 0, null, 0, "text/plain", null, false);
        Observation saw = new Observation("Saw", T0 + DAY, 0, 0, "file:///s.3gp", 0, "audio/3gpp", null, false);
        Observation road = new Observation("Road", T0 + 2 * DAY, 0, 0, null, 0, "text/plain", null, false);
        ObservationRecycleViewAdapter adapter = new ObservationRecycleViewAdapter(asList(note, saw));
        adapter.filterByMimeType("text");
        adapter.sortByDateDesc();
        // The new list is shown through the last type filter and the newest-first sort: "Road" at
        // T0 + 2 days before "Note" at T0, and the audio clip is left out.
        adapter.updateSearchList(asList(note, saw, road));
        assertEquals(asList("Road", "Note"), titles(adapter.observations));
        adapter.resetFilter();
        adapter.updateSearchList(asList(saw, road));
        // After resetFilter the replacement list is shown as given, unfiltered and in the order
        // passed, with "Saw" before the newer "Road".
        assertEquals(asList("Saw", "Road"), titles(adapter.observations));
    }

    @Test
    public void anAdapterPutInABundleHasNoFileDescriptorsAndFiltersOnceRestored() {
        List<Observation> list = asList(
                new Observation("Saw", T0, 0, 0, "file:///s.3gp", 0, "audio/3gpp", null, false),
                new Observation("Big log", T0 + DAY, 0, 0, "file:///b.jpg", 0, "image/jpeg", null, false));
        ObservationRecycleViewAdapter adapter;
        // The loop repeats until the hash has the CONTENTS_FILE_DESCRIPTOR bit set, so the Bundle
        // check runs on the case where that bit could show up as a file descriptor.
        do adapter = new ObservationRecycleViewAdapter(list);
        while ((adapter.hashCode() & Parcelable.CONTENTS_FILE_DESCRIPTOR) == 0);
        Bundle state = new Bundle();
        state.putParcelable("adapter", adapter);
        assertFalse(state.hasFileDescriptors());

        // The Parcel is rewound to position 0 before reading, or CREATOR would start reading after
        // the written data.
        Parcel parcel = Parcel.obtain();
        adapter.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ObservationRecycleViewAdapter restored = ObservationRecycleViewAdapter.CREATOR.createFromParcel(parcel);
        restored.filterByMimeType("image");
        // The restored adapter filters from the full list it was parcelled with, and reset brings
        // both observations back in their order.
        assertEquals(asList("Big log"), titles(restored.observations));
        restored.resetFilter();
        assertEquals(asList("Saw", "Big log"), titles(restored.observations));
    }

    @Test
    public void aRecycledRowShowsOnlyItsNewObservation() throws Exception {
        ObservationRecycleViewAdapter adapter = new ObservationRecycleViewAdapter(asList(
                new Observation("Big log", T0, 0, 0, "file:///b.jpg", 0, "image/jpeg", null, false),
                new Observation("Saw", T0, 0, 0, "file:///s.3gp", 0, "audio/3gpp", null, false),
                new Observation("Scan", T0, 0, 0, "file:///scan.dat", 0, null, null, false)));
        // One view holder is created and bound to three observations in turn, as a RecyclerView
        // does when it reuses a row.
        ObservationRecycleViewAdapter.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(app()), 0);
        ImageView thumbnail = row.itemView.findViewById(R.id.obs_preview);

        // the photo's thumbnail is still loading when the row is bound to the audio clip
        adapter.onBindViewHolder(row, 0);
        // The row is bound to the audio clip while the photo's thumbnail may still be loading for
        // the same row.
        adapter.onBindViewHolder(row, 1);
        CountDownLatch loaded = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in the order they were queued, so when this
        // task has run, any task queued before it on that executor has finished; the wait is
        // capped at 10 seconds.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await(10, TimeUnit.SECONDS);
        idle();
        // The audio icon must still be shown, so a late result for the photo must not replace the
        // row's current content.
        assertEquals(R.drawable.ic_audiofile_black, shadowOf(thumbnail.getDrawable()).getCreatedFromResId());

        // a resource with no type
        adapter.onBindViewHolder(row, 2);
        // "Scan" has a resource path but no MIME type; binding it still updates the title.
        assertEquals("Scan", ((android.widget.TextView) row.itemView.findViewById(R.id.obs_title)).getText().toString());
        // An observation with no type shows no drawable, so the audio icon left over from the
        // previous bind is cleared.
        assertNull(thumbnail.getDrawable());
    }
}
