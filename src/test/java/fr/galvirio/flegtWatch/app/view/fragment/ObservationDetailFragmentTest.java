/*
 * Tests the observation detail screen. It is opened by tapping the first row of My observations
 * after an observation, and sometimes a mission, is saved. The tests check the shown fields and
 * the attach, delete, edit and compress menu actions. The edit round trip is run by hand: the
 * intent the detail screen started for a result is used to build EditObservationActivity, and that
 * activity's result is handed back with receiveResult. One test builds the screen with no
 * observation at all.
 */
package fr.galvirio.flegtWatch.app.view.fragment;

import static fr.galvirio.flegtWatch.app.MediaTestSupport.myObservations;
import static fr.galvirio.flegtWatch.app.view.fragment.ObservationTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.view.activity.EditObservationActivity;
import fr.galvirio.flegtWatch.app.view.activity.ObservationDetailActivity;

public class ObservationDetailFragmentTest extends AppTestCase {

    /** Opens the first row of My observations. */
    private static ObservationDetailActivity openFirst() {
        MyObservationsFragment list = myObservations(startMain());
        tap(list.getView().findViewById(R.id.obs_list), 0);
        // Picks up the detail activity started by the tap, then runs idle() so its views and menu
        // are filled before the test reads them.
        ObservationDetailActivity detail = next(list.getActivity(), ObservationDetailActivity.class);
        idle();
        return detail;
    }

    @Test
    public void detailShowsFieldsAttachesAndDeletes() throws Exception {
        storeLogin();
        Mission survey = saveMission("Survey", T0);
        saveObservation("Felled tree", T0 + DAY, "text/plain", null, null);
        ObservationDetailActivity detail = openFirst();

        assertEquals("Felled tree", text(detail, R.id.obs_detail_title));
        assertEquals("comment of Felled tree", text(detail, R.id.obs_detail_comment));
        // The saved observation has no mission, so the mission field shows "None".
        assertEquals("None", text(detail, R.id.obs_detail_mission));
        // saveObservation stores 2.5 and 48.1, and the screen shows them in that order with six
        // decimals.
        assertTrue(text(detail, R.id.obs_detail_location).startsWith("2.500000 ; 48.100000"));
        // A text/plain observation with no resource has its play icon hidden.
        assertEquals(View.GONE, detail.findViewById(R.id.icon_play).getVisibility());
        Toolbar toolbar = detail.findViewById(R.id.obs_detail_toolbar);
        assertTrue(toolbar.getTitle() == null && !((CollapsingToolbarLayout) detail.findViewById(R.id.toolbar_layout)).isTitleEnabled());

        Menu menu = toolbar.getMenu();
        // The attach item is present while the observation has no mission.
        assertTrue(menu.findItem(R.id.obs_attach) != null);
        shadowOf(detail).clickMenuItem(R.id.obs_attach);
        idle();
        shadowOf(dialog()).clickOnItem(0);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Survey", text(detail, R.id.obs_detail_mission));
        // Once a mission is attached, the attach item leaves the menu, and the mission id is
        // written to the stored JSON.
        assertNull(menu.findItem(R.id.obs_attach));
        assertEquals(survey.getMissionId(), observationJson(T0 + DAY).getString("missionId"));

        shadowOf(detail).clickMenuItem(R.id.obs_delete);
        idle();
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(observationFile(T0 + DAY).exists());
        // Confirming delete removes the JSON file and finishes the detail screen.
        assertTrue(detail.isFinishing());
    }

    @Test
    public void fabEditsTitleCommentAndMission() throws Exception {
        storeLogin();
        Mission survey = saveMission("Survey", T0);
        saveObservation("Felled tree", T0 + DAY, "text/plain", null, null);
        ObservationDetailActivity detail = openFirst();

        // The fab starts the edit screen for a result. That request's intent builds the edit
        // activity, which starts with the current title filled in.
        detail.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult request = shadowOf(detail).getNextStartedActivityForResult();
        EditObservationActivity edit = Robolectric.buildActivity(EditObservationActivity.class, request.intent).setup().get();
        idle();
        EditText title = edit.findViewById(R.id.obs_create_title);
        assertEquals("Felled tree", title.getText().toString());

        // An empty title makes validate show the title_required dialog and keeps the edit screen
        // open.
        title.setText("");
        shadowOf(edit).clickMenuItem(R.id.validate_creation);
        idle();
        assertEquals(edit.getString(R.string.title_required), shadowOf(dialog()).getMessage().toString());
        assertFalse(edit.isFinishing());

        title.setText("Felled teak");
        ((EditText) edit.findViewById(R.id.obs_comment)).setText("two trunks");
        ((Spinner) edit.findViewById(R.id.obs_spinner)).setSelection(1);
        idle();
        shadowOf(edit).clickMenuItem(R.id.validate_creation);
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());

        // The edit result is delivered back to the detail screen, which shows observation_edited
        // and writes the new title, comment and mission into the stored JSON.
        shadowOf(detail).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        idle();
        assertEquals(detail.getString(R.string.observation_edited), ShadowToast.getTextOfLatestToast());
        assertEquals("Felled teak", observationJson(T0 + DAY).getString("title"));
        assertEquals("two trunks", observationJson(T0 + DAY).getString("comment"));
        assertEquals(survey.getMissionId(), observationJson(T0 + DAY).getString("missionId"));
    }

    @Test
    public void withNoObservationTheScreenHasNoMenu() {
        storeLogin();
        // The activity is built without an intent naming an observation, and its toolbar menu
        // stays empty.
        ObservationDetailActivity detail = Robolectric.buildActivity(ObservationDetailActivity.class).setup().get();
        idle();
        assertEquals(0, ((Toolbar) detail.findViewById(R.id.obs_detail_toolbar)).getMenu().size());
    }

    @Test
    public void compressingAPictureWithNoExtensionReportsTheFailure() throws Exception {
        storeLogin();
        // With content, saveObservation writes the resource to a file named "res" plus the date,
        // with no extension.
        saveObservation("Felled tree", T0 + DAY, "image/png", "png bytes", null);
        ObservationDetailActivity detail = openFirst();

        shadowOf(detail).clickMenuItem(R.id.obs_compress);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(detail.getString(R.string.error_compression), shadowOf(dialog()).getMessage().toString());
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The error dialog is the last one shown. The one before it is the progress dialog, which
        // must have been dismissed.
        assertFalse(shown.get(shown.size() - 2).isShowing()); // the progress dialog
    }
}
