/*
 * Tests the My observations list inside the main activity. Observations and missions are saved
 * through ObservationTestSupport before the activity starts, then the fragment's RecyclerView is
 * driven through search, the type filter, the order dialog and multi-select attach and delete. The
 * tests check the shown titles, the stored JSON of each observation found by its date, and that
 * the manager keeps every observation while the view is narrowed. The default order is newest
 * first.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.MediaTestSupport.myObservations;
import static fr.galvirio.flegtWatch.app.view.fragment.ObservationTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.ObservationManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.Observation;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;

public class MyObservationsFragmentTest extends AppTestCase {

    /**
     * Clicks a toolbar item of the fragment's activity and runs idle() so the dialog opened by
     * that click is up. It then returns that dialog from dialog().
     */
    private static AlertDialog menuDialog(MyObservationsFragment f, int item) {
        shadowOf(f.getActivity()).clickMenuItem(item);
        idle();
        return dialog();
    }

    @Test
    public void listSearchFilterByTypeAndOrder() throws Exception {
        storeLogin();
        saveObservation("River bank", T0, "text/plain", null, null);
        saveObservation("Log pile", T0 + DAY, "audio/3gpp", "abc", null);
        saveObservation("River truck", T0 + 2 * DAY, "text/plain", null, null);
        MyObservationsFragment f = myObservations(startMain());
        RecyclerView rv = f.getView().findViewById(R.id.obs_list);
        // Newest first: River truck at T0 + 2 days, Log pile at T0 + 1 day, River bank at T0.
        assertEquals(asList("River truck", "Log pile", "River bank"), shownTitles(rv));

        Toolbar toolbar = f.getActivity().findViewById(R.id.main_toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView();
        // The query " RIVER" has a leading space and upper case, yet both River titles match. So
        // the leading space does not block the match and case is ignored.
        search.setQuery(" RIVER", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        assertEquals(asList("River truck", "River bank"), shownTitles(rv));
        search.setQuery("", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);

        AlertDialog filter = menuDialog(f, R.id.filter);
        // Item 2 of the type list is the audio type, so only the audio/3gpp observation stays.
        shadowOf(filter).clickOnItem(2); // audio
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Log pile"), shownTitles(rv));
        menuDialog(f, R.id.filter);
        // The neutral button clears the type filter, so the order check below sees all three rows.
        press(AlertDialog.BUTTON_NEUTRAL);

        AlertDialog order = menuDialog(f, R.id.order);
        // date_asc turns the list to oldest first.
        order.findViewById(R.id.date_asc).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("River bank", "Log pile", "River truck"), shownTitles(rv));
    }

    @Test
    public void filterKeepsOnlyTheTypesTickedWhenApplied() throws Exception {
        storeLogin();
        saveObservation("Note", T0, "text/plain", null, null);
        saveObservation("Chainsaw", T0 + DAY, "audio/3gpp", "abc", null);
        MyObservationsFragment f = myObservations(startMain());
        RecyclerView rv = f.getView().findViewById(R.id.obs_list);

        AlertDialog filter = menuDialog(f, R.id.filter);
        // Text is ticked, audio is ticked, then text is clicked again and so unticked. Only audio
        // counts at OK.
        shadowOf(filter).clickOnItem(3); // text
        shadowOf(filter).clickOnItem(2); // audio
        shadowOf(filter).clickOnItem(3); // text again: unticked
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Chainsaw"), shownTitles(rv));
        menuDialog(f, R.id.filter);
        // The reopened dialog still has audio ticked, so OK with no change keeps the same single
        // row.
        press(AlertDialog.BUTTON_POSITIVE); // reopened with audio ticked
        assertEquals(asList("Chainsaw"), shownTitles(rv));
    }

    @Test
    public void multiSelectAttachesUnattachedThenDeletes() throws Exception {
        storeLogin();
        // Survey is dated a day after Other. Stump is already attached to Other, while Skid trail
        // and Camp have no mission.
        Mission survey = saveMission("Survey", T0);
        Mission other = saveMission("Other", T0 - DAY);
        saveObservation("Stump", T0, "text/plain", null, other.getMissionId());
        saveObservation("Skid trail", T0 + DAY, "text/plain", null, null);
        saveObservation("Camp", T0 + 2 * DAY, "audio/3gpp", "abc", null);
        MyObservationsFragment f = myObservations(startMain());
        RecyclerView rv = f.getView().findViewById(R.id.obs_list);

        // The rows are Camp (0), Skid trail (1) and Stump (2). The long press selects Skid trail
        // and the tap adds Stump.
        longPress(rv, 1);
        tap(rv, 2);
        f.getActivity().findViewById(R.id.obs_attach_multi).performClick();
        idle();
        AlertDialog missions = dialog();
        // Survey, the later of the two missions, is item 0 of the mission list.
        assertEquals("Survey", missions.getListView().getAdapter().getItem(0));
        shadowOf(missions).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        // Only the selected observation that had no mission gets Survey. Stump keeps Other, and
        // Camp, which was not selected, stays without a mission.
        assertEquals(survey.getMissionId(), observationJson(T0 + DAY).getString("missionId"));
        assertFalse(observationJson(T0 + 2 * DAY).has("missionId"));
        assertEquals(other.getMissionId(), observationJson(T0).getString("missionId"));

        // A new selection of Camp (row 0) and Stump (row 2) is deleted. The confirm counts both,
        // and only Skid trail's file and row are left.
        longPress(rv, 0);
        tap(rv, 2);
        f.getActivity().findViewById(R.id.obs_delete_multi).performClick();
        idle();
        AlertDialog confirm = dialog();
        assertEquals("Delete 2 items?", shadowOf(confirm).getMessage().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(observationFile(T0 + 2 * DAY).exists());
        assertFalse(observationFile(T0).exists());
        assertTrue(observationFile(T0 + DAY).exists());
        assertEquals(asList("Skid trail"), shownTitles(rv));
    }

    @Test
    public void searchAndTapLeaveTheManagersObservationsWhole() throws Exception {
        storeLogin();
        Observation bank = saveObservation("River bank", T0, "text/plain", null, null);
        saveObservation("Log pile", T0 + DAY, "audio/3gpp", "abc", null);
        saveObservation("River truck", T0 + 2 * DAY, "text/plain", null, null);
        ObservationManager model = ObservationManager.getInstance(app());
        MainActivity main = startMain();
        MyObservationsFragment f = myObservations(main);
        RecyclerView rv = f.getView().findViewById(R.id.obs_list);

        Toolbar toolbar = main.findViewById(R.id.main_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("river", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // The search narrows the view to two rows while the manager still holds three
        // observations.
        assertEquals(3, model.getObservations().size());
        // Row 1 of the searched view is River bank, and the manager's selection must be that
        // observation.
        tap(rv, 1);
        assertEquals(bank, model.getSelected());

        backToMain(); // from the detail screen
        // After coming back from detail, the search is still applied. Clearing it restores the
        // full newest-first list.
        assertEquals(asList("River truck", "River bank"), shownTitles(rv));
        ((SearchView) toolbar.getMenu().findItem(R.id.app_bar_search).getActionView()).setQuery("", false);
        waitFor(() -> rv.getAdapter().getItemCount() == 3);
        assertEquals(asList("River truck", "Log pile", "River bank"), shownTitles(rv));
    }
}
