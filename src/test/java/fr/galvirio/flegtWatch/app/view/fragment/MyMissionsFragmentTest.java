/*
 * Tests the My missions list on the main screen. Each test stores areas, missions and resources
 * first, starts the main activity, then works the toolbar search, filter and order menus, taps,
 * long presses and dialogs. After each step it checks the titles in the list, and sometimes the
 * manager's list or the files left in the app's files dir. Missions are spaced a day apart, so the
 * default newest-first order is known in advance. The filter dialog lists the stored area names,
 * and the later tests check that filtering and deleting in the view leave the manager's missions
 * whole.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.view.fragment.MissionsTestSupport.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;

import org.junit.Test;

import java.io.File;
import java.util.List;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.view.activity.MainActivity;
import fr.galvirio.flegtWatch.app.view.activity.MissionDetailActivity;

public class MyMissionsFragmentTest extends AppTestCase {

    /**
     * T0 is a fixed start in epoch milliseconds and DAY is one day in milliseconds. Offsets of
     * whole days give each mission a distinct date and a known order.
     */
    static final long T0 = 1_600_000_000_000L, DAY = 86_400_000L;

    /**
     * Returns four coordinate pairs whose last pair repeats the first, so the ring is closed.
     * Every area gets this same shape, so areas differ only by id and name.
     */
    static List<List<Double>> square() {
        return asList(asList(9.0, 2.0), asList(9.5, 2.0), asList(9.5, 2.5), asList(9.0, 2.0));
    }

    @Test
    public void listSearchFilterOrderAndOpen() throws Exception {
        storeLogin();
        MonitoredAreaManager areas = MonitoredAreaManager.getInstance(app());
        areas.write(new MonitoredArea("ma-lobeke", "Lobeke East", square()));
        areas.write(new MonitoredArea("ma-dja", "Dja North", square()));
        Mission river = mission("River survey", T0, null, "ma-dja", "Dja North");
        mission("Bridge check", T0 + DAY, null, "ma-lobeke", "Lobeke East");
        mission("Camp visit", T0 + 2 * DAY, null, "ma-dja", "Dja North");
        observation("Log pile", T0 + 5, river);

        MainActivity main = startMain();
        RecyclerView list = list(main);
        // Default order is newest first: Camp visit at T0 + 2 days, then Bridge check at T0 + 1
        // day, then River survey at T0.
        assertEquals(asList("Camp visit", "Bridge check", "River survey"), titles(list));

        shadowOf(main).clickMenuItem(R.id.app_bar_search);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu()
                .findItem(R.id.app_bar_search).getActionView();
        // The upper-case query still matches "River survey", so the search ignores case. The test
        // waits for the adapter count to reach 1 before it reads the titles.
        search.setQuery("RIVER", false);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        assertEquals(asList("River survey"), titles(list));
        // Clearing the query must bring back all three rows before the filter part starts.
        search.setQuery("", false);
        waitFor(() -> list.getAdapter().getItemCount() == 3);

        shadowOf(main).clickMenuItem(R.id.filter);
        AlertDialog filter = dialog();
        // The areas were written Lobeke East first and Dja North second, yet Dja North is item 0,
        // so the dialog lists the areas by name.
        assertEquals("Dja North", filter.getListView().getAdapter().getItem(0));
        assertEquals("Lobeke East", filter.getListView().getAdapter().getItem(1));
        // Ticking item 0 (Dja North) and pressing OK keeps the two missions of ma-dja, still
        // newest first.
        shadowOf(filter).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Camp visit", "River survey"), titles(list));
        // When the dialog is reopened, the applied area is still checked, and pressing OK again
        // without a change gives the same list.
        shadowOf(main).clickMenuItem(R.id.filter);
        idle();
        assertTrue(dialog().getListView().isItemChecked(0));
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Camp visit", "River survey"), titles(list));

        shadowOf(main).clickMenuItem(R.id.order);
        // After this order, River survey, the only mission with an observation, comes before Camp
        // visit.
        dialog().findViewById(R.id.volume_desc).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("River survey", "Camp visit"), titles(list));

        // Row 0 of the filtered and reordered view is River survey. The manager's selected mission
        // must be that one, not whatever sits first in the manager.
        tap(list, 0);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MissionDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(river, MissionManager.getInstance(app()).getSelected());
    }

    @Test
    public void longPressDeletesMissionsWithTheTickedResources() throws Exception {
        storeLogin();
        // The three missions have no area. Only the first two rows will be selected, so "Keep me"
        // (the oldest, row 2) survives.
        mission("Keep me", T0, null, null, null);
        Mission river = mission("River survey", T0 + DAY, null, null, null);
        Mission camp = mission("Camp visit", T0 + 2 * DAY, null, null, null);
        // Each selected mission gets a resource: River survey an observation, Camp visit a GPS
        // track and a map tile file.
        observation("Log pile", T0 + 5, river);
        track(camp, T0 + 10);
        File tile = tile(camp);

        MainActivity main = startMain();
        RecyclerView list = list(main);
        // The long press on row 0 (Camp visit) starts selection and the tap on row 1 (River
        // survey) adds to it. The confirm message counts both.
        longPress(list, 0);
        tap(list, 1);
        clickActionItem(main, R.id.delete_btn);
        assertEquals("Delete 2 items?", shadowOf(dialog()).getMessage());
        press(AlertDialog.BUTTON_POSITIVE);

        // After the confirm, a second dialog asks which linked resources to delete as well.
        AlertDialog resources = dialog();
        CheckBox obs = resources.findViewById(R.id.checkBoxObs);
        CheckBox tracks = resources.findViewById(R.id.checkBox_tracks);
        CheckBox layers = resources.findViewById(R.id.checkBoxMapData);
        // The observation and map-data boxes start ticked, and the map-data box cannot be changed.
        // The tracks box is shown, and after the click below the test expects Camp visit's track
        // to be kept.
        assertTrue(obs.isShown() && obs.isChecked() && tracks.isShown() && layers.isChecked() && !layers.isEnabled());
        tracks.performClick();
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals(asList("Keep me"), titles(list));
        // One mission file is left. The observation went with River survey, the track is still
        // there, and the tile file was removed.
        assertEquals(1, new File(app().getFilesDir(), "LOCAL_MISSION").list().length);
        assertEquals(0, new File(app().getFilesDir(), "OBSERVATION").list().length);
        assertEquals(1, GPSTrackManager.getInstance(app()).getFullTracks(camp.getMissionId()).size());
        assertFalse(tile.exists());
    }

    @Test
    public void filterTapAndSelectionLeaveTheManagersMissionsWhole() throws Exception {
        storeLogin();
        MonitoredAreaManager areas = MonitoredAreaManager.getInstance(app());
        areas.write(new MonitoredArea("ma-boumba", "Boumba Bek", square()));
        areas.write(new MonitoredArea("ma-dja", "Dja North", square()));
        areas.write(new MonitoredArea("ma-lobeke", "Lobeke East", square()));
        mission("River survey", T0, null, "ma-dja", "Dja North");
        Mission bridge = mission("Bridge check", T0 + DAY, null, "ma-lobeke", "Lobeke East");
        mission("Camp visit", T0 + 2 * DAY, null, "ma-boumba", "Boumba Bek");
        mission("Road count", T0 + 3 * DAY, null, "ma-lobeke", "Lobeke East");
        MissionManager model = MissionManager.getInstance(app());

        MainActivity main = startMain();
        RecyclerView list = list(main);
        shadowOf(main).clickMenuItem(R.id.filter);
        // Three areas sorted by name are Boumba Bek, Dja North and Lobeke East, so index 2 picks
        // Lobeke East.
        shadowOf(dialog()).clickOnItem(2); // Lobeke East
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Road count", "Bridge check"), titles(list));
        // The view shows two missions, but the manager still holds all four.
        assertEquals(4, model.getMissions().size());

        // Row 1 of the filtered view is Bridge check, and the selection must resolve to that
        // mission.
        tap(list, 1);
        assertEquals(bridge, model.getSelected());
        // Coming back from the detail screen keeps the applied filter.
        backToMain(); // from the detail screen
        assertEquals(asList("Road count", "Bridge check"), titles(list));

        longPress(list, 1);
        clickActionItem(main, R.id.delete_btn);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("Road count"), titles(list));
        shadowOf(main).clickMenuItem(R.id.filter);
        // The neutral button clears the filter. The three remaining missions show newest first,
        // and the manager's list holds the same three in the same order.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(asList("Road count", "Camp visit", "River survey"), titles(list));
        assertEquals(asList("Road count", "Camp visit", "River survey"), titlesOf(model.getMissions()));
    }

    @Test
    public void filterDialogAfterAnAreaWasAdded() throws Exception {
        storeLogin();
        MonitoredAreaManager areas = MonitoredAreaManager.getInstance(app());
        // Only Lobeke East is stored at first, while River survey already points at ma-dja. With
        // one area, index 0 below is Lobeke East.
        areas.write(new MonitoredArea("ma-lobeke", "Lobeke East", square()));
        mission("River survey", T0, null, "ma-dja", "Dja North");
        mission("Bridge check", T0 + DAY, null, "ma-lobeke", "Lobeke East");

        MainActivity main = startMain();
        RecyclerView list = list(main);
        shadowOf(main).clickMenuItem(R.id.filter);
        shadowOf(dialog()).clickOnItem(0); // Lobeke East
        press(AlertDialog.BUTTON_POSITIVE);
        // Dja North is written after a filter is applied, so the reopened dialog must read the
        // areas again and show two items.
        areas.write(new MonitoredArea("ma-dja", "Dja North", square()));

        shadowOf(main).clickMenuItem(R.id.filter);
        idle();
        AlertDialog filter = dialog();
        assertEquals(2, filter.getListView().getCount());
        // Sorted by name, Dja North is now item 0. Only River survey is shown afterwards, so
        // Lobeke East is no longer among the applied areas.
        shadowOf(filter).clickOnItem(0); // Dja North
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(asList("River survey"), titles(list));
    }
}
