/*
 * Tests mission creation from the button on My missions through CreateMissionActivity, with
 * monitored areas and events loaded from the test server. openForm logs in, starts MainActivity,
 * clicks the button and builds the form from the intent MainActivity started, recording main and
 * formIntent. validate needs both to hand the form's result back, so it only works after openForm.
 * A created mission must come back in the result intent, be stored first in MissionManager and
 * appear in the list.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.ServerTestCase;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Event;
import fr.galvirio.flegtWatch.app.model.Mission;

public class CreateMissionActivityTest extends ServerTestCase {

    /**
     * Set by openForm and read by validate, which delivers the form's result to this activity
     * through this intent.
     */
    private MainActivity main;
    private Intent formIntent;

    /** Logged in, from My missions' FAB: the form, once the server's areas fill the spinner. */
    private CreateMissionActivity openForm() throws Exception {
        login();
        main = startMain();
        main.findViewById(R.id.fab_add_mission).performClick();
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        formIntent = started.intent;
        // the fragment's own request code, under the bits the support library adds
        assertEquals(150, started.requestCode & 0xffff);
        CreateMissionActivity form = Robolectric.buildActivity(CreateMissionActivity.class, started.intent).setup().get();
        Spinner areas = form.findViewById(R.id.ma_spinner);
        // Four entries: the "---" placeholder plus the three areas loaded from the server.
        waitFor(() -> areas.getCount() == 4);
        return form;
    }

    /**
     * Selects the entry whose text equals title and lets queued work run; when no entry matches it
     * throws AssertionError, so a missing area fails the test at once.
     */
    private static void choose(Spinner spinner, String title) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (title.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(title + " not offered");
    }

    /** Validates the form and hands its result back to My missions; returns the mission returned. */
    private Mission validate(CreateMissionActivity form) {
        shadowOf(form).clickMenuItem(R.id.validate_creation);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        // Delivers the result to the activity that started the form, as the system would, so My
        // missions runs its own result handling.
        shadowOf(main).receiveResult(formIntent, Activity.RESULT_OK, result);
        backToMain();
        // Read from the same intent My missions received.
        return result.getParcelableExtra("mission");
    }

    @Test
    public void theAreaChosenFromTheServerListIsKeptAndTheMissionListed() throws Exception {
        CreateMissionActivity form = openForm();
        Spinner areas = form.findViewById(R.id.ma_spinner);
        assertEquals("---", areas.getItemAtPosition(0));
        assertEquals("Boumba Bek", areas.getItemAtPosition(1));
        // The placeholder is not a stored area, so the manager holds one entry fewer than the
        // spinner.
        assertEquals(3, MonitoredAreaManager.getInstance(app()).getAllMonitoredAreas().size());

        ((TextView) form.findViewById(R.id.mission_title)).setText("Dja patrol");
        choose(areas, "Dja North");
        Mission mission = validate(form);

        assertEquals("ma-dja", mission.getMonitoredAreaId());
        assertEquals("Dja North", mission.getMonitoredAreaTitle());
        // with no target, the area's outline becomes the target
        assertEquals(5, mission.getTargetPolygon().size());
        // The new mission is first in MissionManager and the only row in the list, and a creation
        // toast is shown.
        assertEquals(mission, MissionManager.getInstance(app()).getMissions().get(0));
        assertEquals(main.getString(R.string.mission_created), toast());
        RecyclerView list = main.findViewById(R.id.mission_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void anEventChosenFromTheServerBecomesTheTarget() throws Exception {
        CreateMissionActivity form = openForm();
        ((TextView) form.findViewById(R.id.mission_title)).setText("Mining check");
        choose(form.findViewById(R.id.ma_spinner), "Dja North");
        // With the event option chosen, the target button starts ChooseEventActivity for the
        // chosen area, passed as maId.
        form.findViewById(R.id.radio_btn_event).performClick();
        form.findViewById(R.id.mission_target_polygon_btn).performClick();

        IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
        assertEquals("ma-dja", started.intent.getStringExtra("maId"));
        ChooseEventActivity events = Robolectric.buildActivity(ChooseEventActivity.class, started.intent).setup().get();
        ListView rows = events.findViewById(R.id.event_list);
        // The seven events for ma-dja must load from the server before a row can be clicked.
        waitFor(() -> rows.getCount() == 7);
        // newest first
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        assertTrue(events.isFinishing());
        // The picker finishes and returns the clicked event as a parcelable under
        // Event.sharedName.
        Event event = shadowOf(events).getResultIntent().getParcelableExtra(Event.sharedName);
        assertEquals("72fdf202-2a96-4b1a-94a0-f9e77f1b103c", event.getEventId());

        // Hands the picker's result back to the form, as the system would.
        shadowOf(form).receiveResult(started.intent, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        assertEquals(event.getTitle(form), ((TextView) form.findViewById(R.id.event_title)).getText().toString());
        form.findViewById(R.id.mission_target_polygon_weblink).performClick();
        Intent briefing = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, briefing.getAction());
        // The web link opens a view intent whose URL names the event; the data string doubles as
        // the failure message.
        assertTrue(briefing.getDataString(), briefing.getDataString().contains("eventId=" + event.getEventId()));
        Mission mission = validate(form);

        assertEquals(event.getEventId(), mission.getTargetId());
        assertEquals(event.getTitle(form), mission.getTargetTitle());
        // The target polygon is the event's own, whose first point has longitude 13.1808.
        assertEquals(13.1808, mission.getTargetPolygon().get(0).getLongitude(), 1e-9);
        assertNotNull(MissionManager.getInstance(app()).getMissions().get(0).getTargetId());
        // Validating the form does not finish My missions.
        assertFalse(main.isFinishing());
    }

    @Test
    public void anEventWithAnOddHashTravelsInAnIntent() {
        Event event;
        // Builds events until one has an odd hash code, so the intent check runs on such an
        // instance.
        do {
            event = new Event("72fdf202-2a96-4b1a-94a0-f9e77f1b103c", "mining", "ma-dja", 1712707200000L, 1711065600000L,
                    0.64, new ArrayList<>());
        } while ((event.hashCode() & 1) == 0);
        // Putting the event in an intent must not attach any file descriptors.
        assertFalse(new Intent().putExtra(Event.sharedName, event).hasFileDescriptors());
    }
}
