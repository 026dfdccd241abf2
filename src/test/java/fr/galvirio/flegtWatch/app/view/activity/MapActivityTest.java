/*
 * Runs the field map screen end to end, from a stored mission's detail screen through GPS
 * tracking, the my-location button, the layer dialog, the menu and the GPS prompt. GPS fixes are
 * fed through the ShadowLocationManager. The track service is built by hand from the intent the
 * screen started, because Robolectric only records it. frames() is called after each action before
 * the recorded map scripts are checked. Both tests first store a login and a mission, grant both
 * location permissions and enable the GPS provider, and only then open any screen.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import static fr.galvirio.flegtWatch.app.MapTestSupport.frames;
import static fr.galvirio.flegtWatch.app.MapTestSupport.parcelled;
import static fr.galvirio.flegtWatch.app.MapTestSupport.ran;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import fr.galvirio.flegtWatch.app.AppTestCase;
import fr.galvirio.flegtWatch.app.MapTestSupport;
import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MissionManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.service.GPSTrackService;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.OLWebView;

@Config(shadows = MapTestSupport.RecordingWebView.class)
public class MapActivityTest extends AppTestCase {

    @Test
    public void fieldSessionRecordsTheTrackAndDrivesTheMap() {
        // Set before any screen is built, so that frames() and waitFor can return even while that
        // animation is showing.
        ShadowChoreographer.setPaused(true); // the my-location progress circle animates without end
        storeLogin();
        String id = MapTestSupport.saveMission().getMissionId();
        Application app = app();
        // Both permissions are granted before the map screen starts, since it begins tracking and
        // location requests as soon as it opens.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gpsDevice = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gpsDevice.setLocationEnabled(true);
        gpsDevice.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityController<MissionDetailActivity> detail = MapTestSupport.openFirstMission();
        detail.get().findViewById(R.id.go_field_fab).performClick();
        // go_field_fab moves the stored mission to PERFORM; loadAll is called before getMissions
        // so that the check reads the stored state.
        MissionManager.getInstance(app).loadAll();
        assertEquals(Mission.ProgressStatus.PERFORM, MissionManager.getInstance(app).getMissions().get(0).getProgressStatus());
        MapActivity map = Robolectric.buildActivity(MapActivity.class, parcelled(shadowOf(detail.get()).getNextStartedActivity())).setup().get();
        frames();
        WebView web = map.findViewById(R.id.map);
        assertEquals("file:///android_asset/index.html", MapTestSupport.scripts(web).get(0));
        // The page-finished event is fired by hand; the fit scripts below for the area and then
        // the target are expected only after it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html"); // the page has loaded
        frames();
        assertTrue(ran(web, "fitToExtentWithAnimation([[14.8,2.2],[15.4,2.2],[15.4,2.8],[14.8,2.8],[14.8,2.2]], false, 2000);"));
        assertTrue(ran(web, "fitToExtentWithAnimation([[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]], false, 2000);"));

        // GPS on: the menu's switch comes on and starts the track service, whose fixes are drawn
        Switch record = map.findViewById(R.id.switch_gps);
        // The record switch is already on after setup, and turning on started GPSTrackService,
        // whose intent is taken here.
        assertTrue(record.isChecked());
        Intent tracking = shadowOf(map).getNextStartedService();
        assertEquals(GPSTrackService.class.getName(), tracking.getComponent().getClassName());
        // The recorded intent is used to create the service and give it one start command, so that
        // it listens for the fixes below.
        ServiceController<GPSTrackService> service = Robolectric.buildService(GPSTrackService.class, tracking).create().startCommand(0, 1);
        // Two fixes 60 s apart become the two points of the current track in order, and the later
        // one is the current position.
        gpsDevice.simulateLocation(fix(15.05, 2.45, 0));
        gpsDevice.simulateLocation(fix(15.06, 2.46, 60000));
        frames();
        assertTrue(ran(web, "addGPSTrack([[15.05,2.45],[15.06,2.46]], 'currentTrack' );"));
        assertTrue(ran(web, "addCurrentPosition([15.06, 2.46 ], 'currentLocation', " + OLWebView.Style.POINT_STYLE.getStyle() + ");"));

        // stopping saves the track, which the detail map draws when shown again
        record.setChecked(false);
        // Unchecking stops the same service component; destroying it afterwards lets it save one
        // track of two points under the mission id.
        assertEquals(tracking.getComponent(), shadowOf(map).getNextStoppedService().getComponent());
        service.destroy();
        frames();
        List<List<LonLat>> tracks = GPSTrackManager.getInstance(app).getTracks(id);
        assertEquals(1, tracks.size());
        assertEquals(2, tracks.get(0).size());
        // On stop, the live layer 'currentTrack' is renamed 'oldTrack' on the map.
        assertTrue(ran(web, "renameLayer('currentTrack', 'oldTrack');"));
        // Pausing and resuming the detail screen makes it draw the saved track again as
        // 'oldTrack'.
        detail.pause().resume();
        frames();
        assertTrue(ran(detail.get().findViewById(R.id.webview), "addGPSTrack([[15.05,2.45],[15.06,2.46]], 'oldTrack' );"));

        // my location: one fix through LocationService, then the map flies to it
        map.findViewById(R.id.my_location_fab).performClick();
        // This fix comes 120 s after the first one, after both track points, and is the one the
        // my-location request picks up.
        gpsDevice.simulateLocation(fix(15.1, 2.5, 120000));
        frames();
        assertTrue(ran(web, "flyTo(15.1,2.5,18,3000)"));

        // layers: Bing base map, area / target / track hidden then shown again
        map.findViewById(R.id.layer_stack_fab).performClick();
        Dialog layers = ShadowDialog.getLatestDialog();
        layers.findViewById(R.id.layer_stack_bing).performClick();
        ViewGroup boxes = layers.findViewById(R.id.children_layout);
        // The first three boxes toggle the area, target and track layers; the first loop hides
        // them and the second loop below shows them again.
        for (int i = 0; i < 3; i++) boxes.getChildAt(i).performClick();
        frames();
        assertTrue(ran(web, "changeToBing('https://tiles.virtualearth.net/tiles/a/a','?g=2732');"));
        // Layer names join the mission id with the area id or the target id, so a mission id m
        // gives "mma-boumba" and "m-1".
        assertTrue(ran(web, "removeLayerByName('" + id + "ma-boumba');"));
        assertTrue(ran(web, "removeLayerByName('" + id + "-1');"));
        assertTrue(ran(web, "removeLayerByName('oldTrack');"));
        // The recorded scripts are cleared so that the checks below only match what showing the
        // layers again produced.
        MapTestSupport.scripts(web).clear();
        for (int i = 0; i < 3; i++) boxes.getChildAt(i).performClick();
        frames();
        assertTrue(ran(web, "addFeatureWithStyle([[14.8,2.2],[15.4,2.2],[15.4,2.8],[14.8,2.8],[14.8,2.2]], '" + id + "ma-boumba', false, "
                + OLWebView.Style.LINE_ORANGE.getStyle() + ");"));
        assertTrue(ran(web, "addFeatureWithStyle([[15,2.4],[15.1,2.4],[15.1,2.5],[15,2.4]], '" + id + "-1', false, "
                + OLWebView.Style.DEFAULT_NO_FILL.getStyle() + ");"));
        assertTrue(ran(web, "addGPSTrack([[15.05,2.45],[15.06,2.46]], 'oldTrack' );"));
        layers.dismiss();

        // menu: the observation form for this mission, then the mission's observations
        shadowOf(map).clickMenuItem(R.id.add_obs);
        CreateObservationActivity form = next(map, CreateObservationActivity.class);
        Spinner missionChoice = form.findViewById(R.id.obs_spinner);
        // The observation form opens with the field mission's title preselected and the mission
        // choice locked.
        assertEquals("Field trip", missionChoice.getSelectedItem());
        assertFalse(missionChoice.isEnabled());
        shadowOf(map).clickMenuItem(R.id.list_obs);
        // The observation list receives the same mission, as a Parcelable extra named "mission".
        assertEquals(id, next(map, ListObservationOfMissionActivity.class).getIntent().<Mission>getParcelableExtra("mission").getMissionId());

        // GPS off: the switch asks to turn it on and stays off
        gpsDevice.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With the provider off, checking the switch opens the enable-GPS prompt and puts the
        // switch back off.
        record.setChecked(true);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(map.getString(R.string.ask_enable_gps), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        assertFalse(record.isChecked());
        // Confirming the prompt opens the system location settings screen.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        frames();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(map).getNextStartedActivity().getAction());
    }

    /**
     * Starts the map screen the same way as the field test, but without the track service, the
     * page-load event or loadAll.
     */
    @Test
    public void myLocationWithoutAFixInTimeReportsTheFailureOnly() {
        ShadowChoreographer.setPaused(true);
        storeLogin();
        MapTestSupport.saveMission();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager gpsDevice = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        gpsDevice.setLocationEnabled(true);
        gpsDevice.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MissionDetailActivity> detail = MapTestSupport.openFirstMission();
        detail.get().findViewById(R.id.go_field_fab).performClick();
        MapActivity map = Robolectric.buildActivity(MapActivity.class, parcelled(shadowOf(detail.get()).getNextStartedActivity())).setup().get();
        frames();

        // no fix within the 20 s: the failure is shown, and a fix arriving later moves nothing
        map.findViewById(R.id.my_location_fab).performClick();
        String failed = map.getString(R.string.failed_location);
        waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        gpsDevice.simulateLocation(fix(15.1, 2.5, 0));
        frames();
        // A fix that arrives after the failure produces no flyTo script.
        assertFalse(ran(map.findViewById(R.id.map), "flyTo(15.1,2.5,18,3000)"));
    }

    /**
     * Builds a GPS-provider fix at the given longitude and latitude. Its wall time is the fixed
     * base plus offset milliseconds, and its elapsed realtime is the same offset in nanoseconds,
     * e.g. 60000 ms gives 60 000 000 000 ns. Accuracy is fixed at 5.
     */
    private static Location fix(double lon, double lat, long offset) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLongitude(lon);
        location.setLatitude(lat);
        location.setTime(1700000000000L + offset);
        location.setElapsedRealtimeNanos(offset * 1000000L);
        location.setAccuracy(5);
        return location;
    }
}
