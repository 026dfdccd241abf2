/*
 * Drives the polygon-drawing screen under Robolectric and checks both the scripts it sends to the
 * map page and the intent it returns. The first test goes from the mission list's add button
 * through the mission form into the drawing screen. It plays the page's side by calling the
 * "android" JavaScript interface object directly, then hands the drawn result back to the form,
 * which builds a Mission. The second test draws a polygon, recreates the activity, and checks that
 * the drawing is redrawn and still returned. Each intent passed between screens goes through
 * MapTestSupport.parcelled before the next activity is built from it.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static fr.galvirio.flegtWatch.app.MapTestSupport.parcelled;
import static fr.galvirio.flegtWatch.app.MapTestSupport.ran;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MapTestSupport;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.utils.OLWebView;
import fr.galvirio.flegtWatch.app.utils.Tools;

/**
 * Registers MapTestSupport.RecordingWebView as the WebView shadow; the ran(web, ...) assertions
 * below read the scripts recorded on it.
 */
@Config(shadows = MapTestSupport.RecordingWebView.class)
public class DrawPolygonActivityTest extends AppTestCase {

    @Test
    public void drawnPolygonGoesBackToTheMissionForm() throws Exception {
        // Login must be stored before startMain, because without it MainActivity finishes and
        // opens the account screen instead of the mission list.
        MapTestSupport.logIn();
        MainActivity main = startMain();
        Fragment missions = main.getSupportFragmentManager().findFragmentById(R.id.main_container);
        missions.getView().findViewById(R.id.fab_add_mission).performClick();
        // Robolectric only records activities started for a result, so the form is built by hand
        // from that recorded intent.
        ShadowActivity.IntentForResult toForm = shadowOf(main).getNextStartedActivityForResult();
        CreateMissionActivity form = Robolectric.buildActivity(CreateMissionActivity.class, parcelled(toForm.intent)).setup().get();
        Spinner areas = form.findViewById(R.id.ma_spinner);
        waitFor(() -> areas.getCount() == 4); // "---" and the stand-in's three areas, by name
        // Position 1 is the first area after the "---" entry; the later assertions show that this
        // is the area with id ma-boumba.
        areas.setSelection(1);
        waitFor(() -> areas.getSelectedItemPosition() == 1);
        this.<TextView>view(form, R.id.mission_title).setText("Draw a target");
        // The draw radio button is chosen first; the draw button press is what starts the drawing
        // screen for a result.
        form.findViewById(R.id.radio_btn_draw).performClick();
        form.findViewById(R.id.draw_polygon_btn).performClick();

        ShadowActivity.IntentForResult toDraw = shadowOf(form).getNextStartedActivityForResult();
        // The same request code has to come back later through receiveResult so that the form
        // accepts the drawn target.
        assertEquals(226, toDraw.requestCode);
        DrawPolygonActivity draw = Robolectric.buildActivity(DrawPolygonActivity.class, parcelled(toDraw.intent)).setup().get();
        WebView web = draw.findViewById(R.id.draw_polygon_map);
        assertEquals("file:///android_asset/index.html", shadowOf(web).getLastLoadedUrl());
        OLWebView page = (OLWebView) shadowOf(web).getJavascriptInterface("android");
        // The page's ready callback is invoked here by hand; the monitored area script is awaited
        // after it with waitFor rather than asserted at once.
        page.mapIsReady();
        // the area chosen in the form (Boumba Bek) is drawn in orange
        waitFor(() -> ran(web, "addFeatureWithStyle([[14.8,2.2],[15.4,2.2],[15.4,2.8],[14.8,2.8],[14.8,2.2]], 'monitoredArea', false, "
                + OLWebView.Style.LINE_ORANGE.getStyle() + ");"));

        // Pressing draw asks the page to draw a Polygon on layer 'null' and disables the box
        // button while that drawing is open.
        draw.findViewById(R.id.draw_polygon_btn).performClick();
        idle();
        assertTrue(ran(web, "drawGeometry('Polygon','null');"));
        assertFalse(draw.findViewById(R.id.draw_box_btn).isEnabled());
        // While the drawing flag is true, validating shows the not-closed warning and leaves the
        // activity running.
        page.setIsDrawing(true); // the page's drawstart
        shadowOf(draw).clickMenuItem(R.id.validate_creation);
        assertEquals(draw.getString(R.string.warning_polygon_not_closed), message(ShadowDialog.getLatestDialog()));
        assertFalse(draw.isFinishing());

        // Order follows the page: the flag is cleared first, then the feature arrives as GeoJSON
        // whose single ring of four points closes on its first point.
        page.setIsDrawing(false); // drawend, then the feature
        page.getDrawnFeature("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]]]},\"properties\":{\"layer\":\"null\"}}");
        idle();
        // The box button is enabled again once a finished feature has been received.
        assertTrue(draw.findViewById(R.id.draw_box_btn).isEnabled());
        shadowOf(draw).clickMenuItem(R.id.validate_creation);
        assertTrue(draw.isFinishing());
        Intent drawn = shadowOf(draw).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        // A hand-drawn shape comes back with target id "-1" and the title "Custom polygon" rather
        // than a stored target's id and name.
        assertEquals("-1", drawn.getStringExtra(DrawPolygonActivity.targetIdSharedName));
        assertEquals("Custom polygon", drawn.getStringExtra(DrawPolygonActivity.targetTitleSharedName));

        // The original request intent is passed back so that the form sees the request code it
        // used when it started the drawing screen.
        shadowOf(form).receiveResult(toDraw.intent, Activity.RESULT_OK, parcelled(drawn));
        assertEquals("Custom polygon", this.<TextView>view(form, R.id.drawn_polygon_title).getText().toString());
        shadowOf(form).clickMenuItem(R.id.validate_creation);
        Mission mission = shadowOf(form).getResultIntent().getParcelableExtra("mission");
        // The mission keeps the drawn target id, the area picked in the spinner and the ring
        // exactly as drawn, e.g. [[15,2.4],...,[15,2.4]].
        assertEquals("-1", mission.getTargetId());
        assertEquals("ma-boumba", mission.getMonitoredAreaId());
        assertEquals("[[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]]", Tools.stringifyPolygon(mission.getTargetPolygon()));
    }

    @Test
    public void aNewDrawingIsKeptWhenTheScreenIsRecreated() throws Exception {
        // The drawing screen is started directly with a mission extra, skipping the list and the
        // form.
        ActivityController<DrawPolygonActivity> screen = Robolectric.buildActivity(DrawPolygonActivity.class,
                new Intent().putExtra("mission", new Mission("No target yet", null, 1700000000000L))).setup();
        OLWebView page = (OLWebView) shadowOf((WebView) screen.get().findViewById(R.id.draw_polygon_map)).getJavascriptInterface("android");
        page.mapIsReady();
        screen.get().findViewById(R.id.draw_polygon_btn).performClick();
        // No drawing flag is set here; the feature is delivered straight after the draw press.
        page.getDrawnFeature("{\"type\":\"Feature\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":"
                + "[[[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]]]},\"properties\":{\"layer\":\"null\"}}");
        idle();

        // recreate destroys and rebuilds the activity, so the new instance has a new WebView and
        // interface object, which must be told again that the map is ready.
        DrawPolygonActivity draw = screen.recreate().get();
        WebView web = draw.findViewById(R.id.draw_polygon_map);
        ((OLWebView) shadowOf(web).getJavascriptInterface("android")).mapIsReady();
        idle();
        // After recreation the kept ring is redrawn on layer 'null' in the DEFAULT_NO_FILL style.
        assertTrue(ran(web, "addFeatureWithStyle([[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]], 'null', false, "
                + OLWebView.Style.DEFAULT_NO_FILL.getStyle() + ");"));
        shadowOf(draw).clickMenuItem(R.id.validate_creation);
        // The polygon travels as a Serializable list of LonLat under targetPolygonSharedName, so
        // the extra is cast back to that type before it is stringified.
        assertEquals("[[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]]", Tools.stringifyPolygon(
                (java.util.List<fr.galvirio.flegtWatch.app.utils.LonLat>) shadowOf(draw).getResultIntent().getSerializableExtra(DrawPolygonActivity.targetPolygonSharedName)));
    }

    /**
     * Reads the text of the view with id android.R.id.message, which holds the body text in the
     * dialogs checked here.
     */
    private static String message(android.app.Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The unchecked cast lets callers pick the view type with this.<TextView>view(...); a wrong
     * type only fails with ClassCastException where the result is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T view(Activity activity, int id) {
        return (T) activity.findViewById(id);
    }
}
