/*
 * Checks the missions list adapter's title search, area filter, sort dialog and parcelling on
 * three saved missions. The missions are dated a day apart, two of them are in named areas, and
 * only the oldest has an observation, which adds to its volume. Search runs asynchronously through
 * the adapter's Filter, so each search waits for its completion callback before the shown titles
 * are checked. The sort tests drive the real dialog and read the adapter's list after each button
 * press.
 */
package fr.galvirio.flegtWatch.app.recycler.adapter;

import static fr.galvirio.flegtWatch.app.view.fragment.MissionsTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.RadioButton;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.model.Mission;

public class MissionsRecyclerViewAdapterTest extends AppTestCase {

    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;
    private MissionsRecyclerViewAdapter adapter;

    @Before
    public void threeSavedMissions() {
        Mission bridge = mission("Bridge check", T0, null, "ma-dja", "Dja North");
        mission("River Survey", T0 + DAY, null, "ma-lobeke", "Lobeke East");
        mission("Camp", T0 + 2 * DAY, null, null, null);
        observation("Log pile", T0 + 5, bridge);
        // The adapter gets its own copy of the manager's list, newest first, which is the order
        // the search and reset checks expect.
        adapter = new MissionsRecyclerViewAdapter(new ArrayList<>(MissionManager.getInstance(app()).getMissions()));
    }

    private List<String> shown() {
        List<String> titles = new ArrayList<>();
        for (Mission m : adapter.getList()) titles.add(m.getTitle());
        return titles;
    }

    /**
     * Filtering is published asynchronously, so this waits until the completion listener has fired
     * once.
     */
    private void search(String query) {
        AtomicInteger done = new AtomicInteger();
        adapter.getFilter().filter(query, count -> done.incrementAndGet());
        waitFor(() -> done.get() == 1);
    }

    @Test
    public void searchMatchesTrimmedTitlesWhateverTheCase() throws Exception {
        // The query is trimmed and matched regardless of case, so "  survey " finds "River
        // Survey".
        search("  survey ");
        assertEquals(asList("River Survey"), shown());
        search("nothing like it");
        assertEquals(asList(), shown());
        // An empty query brings back every mission in the starting newest-first order.
        search("");
        assertEquals(asList("Camp", "River Survey", "Bridge check"), shown());
    }

    @Test
    public void filterKeepsTheTickedAreasAndResetShowsAll() {
        // Only missions whose area title is in the array stay, null entries match nothing, and
        // "Camp" has no area so it is dropped.
        adapter.filterByMA(new String[] {"Lobeke East", "Dja North", null});
        assertEquals(asList("River Survey", "Bridge check"), shown());
        adapter.resetFilter();
        assertEquals(asList("Camp", "River Survey", "Bridge check"), shown());
        adapter.filterByMA(new String[] {"Dja North", null, null});
        assertEquals(asList("Bridge check"), shown());
    }

    @Test
    public void orderDialogSortsAndKeepsTheLastChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        adapter.order(activity);
        // The dialog opens with newest first ticked, matching the starting order.
        assertTrue(((RadioButton) dialog().findViewById(R.id.date_desc)).isChecked());
        dialog().findViewById(R.id.volume_asc).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Sorting by volume, smallest first, puts "Bridge check" last, since its observation adds
        // to its volume.
        assertEquals(asList("Camp", "River Survey", "Bridge check"), shown());

        adapter.order(activity);
        // The dialog reopens with the last confirmed choice ticked, and a choice closed with the
        // negative button leaves the order unchanged.
        assertTrue(((RadioButton) dialog().findViewById(R.id.volume_asc)).isChecked());
        dialog().findViewById(R.id.date_asc).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(asList("Camp", "River Survey", "Bridge check"), shown());

        adapter.order(activity);
        dialog().findViewById(R.id.volume_desc).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Bridge check", "River Survey", "Camp"), shown());
        adapter.order(activity);
        dialog().findViewById(R.id.date_asc).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        // Oldest first gives T0, T0 + 1 day, T0 + 2 days, which happens to match the previous
        // largest-volume-first order.
        assertEquals(asList("Bridge check", "River Survey", "Camp"), shown());
    }

    @Test
    public void anAdapterPutInABundleHasNoFileDescriptors() {
        // Adapters are built until the hash has the CONTENTS_FILE_DESCRIPTOR bit set, so the check
        // below runs on the case where that bit could leak into the Bundle.
        while ((adapter.hashCode() & Parcelable.CONTENTS_FILE_DESCRIPTOR) == 0)
            adapter = new MissionsRecyclerViewAdapter(adapter.getList());
        Bundle state = new Bundle();
        state.putParcelable("adapter", adapter);
        assertFalse(state.hasFileDescriptors());
    }
}
