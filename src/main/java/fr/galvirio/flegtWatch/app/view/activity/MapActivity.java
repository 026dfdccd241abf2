/*
 * Shows one mission on an OpenLayers map inside a web view, draws its monitored area, its target
 * polygon, its saved GPS tracks and the track being recorded, and lets the user record a new
 * track. onCreate reads the mission from saved state or from the launching intent and then calls
 * this.mission.getMissionId() unconditionally, so one of them must supply a mission. Recording
 * runs in GPSTrackService, which is started and stopped through trackIntent. Results come back as
 * broadcasts to LocationBroadcastReceiver, which stores each fix in trackLocations by timestamp
 * and redraws the map. A recorded track is saved through GPSTrackManager when the service reports
 * that it was destroyed, or when the user confirms leaving the screen.
 */
package fr.galvirio.flegtWatch.app.view.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.github.jorgecastilloprz.FABProgressCircle;

import fr.galvirio.flegtWatch.app.R;
import fr.galvirio.flegtWatch.app.controller.GPSTrackManager;
import fr.galvirio.flegtWatch.app.controller.MonitoredAreaManager;
import fr.galvirio.flegtWatch.app.model.Mission;
import fr.galvirio.flegtWatch.app.model.MonitoredArea;
import fr.galvirio.flegtWatch.app.service.GPSTrackService;
import fr.galvirio.flegtWatch.app.service.LocationService;
import fr.galvirio.flegtWatch.app.utils.LonLat;
import fr.galvirio.flegtWatch.app.utils.OLWebView;
import fr.galvirio.flegtWatch.app.utils.Tools;
import fr.galvirio.flegtWatch.app.utils.net.MapWebViewClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.json.JSONException;

/**
 * Only the activity's own fields hold state. trackLocations holds the track being recorded,
 * oldTracks holds finished ones, and displayGPSTrack decides whether either is drawn.
 */
public class MapActivity extends AppCompatActivity {

    private static final boolean debug = false;
    /**
     * ****  Broadcast  ******
     */
    public static final String BROADCAST_ACTION = "fr.galvirio.flegtWatch.app";
    /**
     * Extra keys read by LocationBroadcastReceiver: a Location parcelable under locationBroadcast,
     * a boolean written as a string under gpsEnabled, and a boolean under serviceDestroyed.
     */
    public static final String locationBroadcast = "location";
    public static final String gpsEnabled = "gpsEnabled";
    public static final String serviceDestroyed = "serviceDestroyed";

    /**
     * ****  Map Activity attributs  ******
     */
    private Mission mission;
    /**
     * Web view that runs the OpenLayers page. Every drawing call in this class goes through it.
     */
    private OLWebView olWebView;
    /**
     * Layer dialog built once by initLayerStackDialog and shown again each time the layer button
     * is pressed.
     */
    private AlertDialog layerStackDialog;
    /**
     * "My location" button. Its icon and click handler are swapped by setFloatingButtonDrawable.
     */
    private FloatingActionButton myLocation;

    /**
     * Display the GPS Track if set to true
     */
    private boolean displayGPSTrack = true;

    /**
     * Records the user path if set to true
     */
    private Switch switchRecord;

    /**
     * This instance is replaced in onCreate before registration, so the instance registered there
     * is the one that onDestroy unregisters.
     */
    private LocationBroadcastReceiver receiver = new LocationBroadcastReceiver();

    //Location data
    private TreeMap<Long, Location> trackLocations = new TreeMap<>();

    /**
     * Finished tracks of this mission as lon/lat lists. They are loaded in onCreate, and the
     * receiver appends to them each time it saves a track.
     */
    private List<List<LonLat>> oldTracks = new ArrayList<>();

    /**
     * Always targets GPSTrackService. It is non-null after onCreate, and onDestroy relies on that
     * to know the receiver was registered.
     */
    private Intent trackIntent;

    /**
     * Callbacks from the map page. Only notifyUserEndMove does anything here.
     */
    final OLWebView.OLWebViewListener listener = new OLWebView.OLWebViewListener() {
        @Override
        public void notifyDrawnFeature(String feature) {

        }

        // Resets the location button once the user pans the map, so it is clickable again after
        // getCurrentLocation disabled it. The change is posted with runOnUiThread because views
        // may only be changed on the UI thread.
        @Override
        public void notifyUserEndMove() {
            //If the user move the map manually, bring back the location button to normal state

            runOnUiThread(() -> MapActivity.this.setFloatingButtonDrawable(false));
        }

        @Override
        public void notifyMapIsReady() {

        }
    };

    /**
     * Order matters here: the mission and the restored track must be set before the page-load
     * callback, the layer dialog and the menu read them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over intent extras. On recreation it also restores the recorded fixes
        // and the display flag.
        if (savedInstanceState != null) {
            mission = savedInstanceState.getParcelable("mission");
            restoreSaveInstance(savedInstanceState);
        } else {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                if (bundle.containsKey("mission")) {
                    mission = getIntent().getExtras().getParcelable("mission");
                }
            }
        }


        // The action bar title shows the mission title when there is a mission.
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            // showing the back button in action bar
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            if (mission != null)
                supportActionBar.setTitle(mission.getTitle());
        }

        // The layout must be set before the map view and the buttons are looked up by id below.
        setContentView(R.layout.activity_map);

        //Retrieve tracks of this mission
        oldTracks = GPSTrackManager.getInstance(this.getApplication()).getTracks(this.mission.getMissionId());

        //intent for background location service and receiver
        trackIntent = new Intent(this, GPSTrackService.class);

        // Listens only for BROADCAST_ACTION, the action that GPSTrackService broadcasts use.
        receiver = new LocationBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BROADCAST_ACTION);
        registerReceiver(receiver, filter);

        //Create the OpenLayers webView
        olWebView = new OLWebView(this, R.id.map, listener);
        // JavaScript alerts are confirmed at once without showing a dialog.
        olWebView.setWebChromeClient(new WebChromeClient() {

            public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result) {
                result.confirm();
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin,
                                                           GeolocationPermissions.Callback callback) {
                // Grants geolocation to the requesting origin with retain set to false, so the
                // grant is not remembered.
                callback.invoke(origin, true, false);
            }
        });
        // Features are added only in onPageFinished, after the OpenLayers page has loaded, not
        // right after loadOLPage.
        olWebView.setWebViewClient(new MapWebViewClient(this.getApplication(), mission.getMissionId()) {
            @Override
            public void onPageFinished(WebView view, final String url) {
                super.onPageFinished(view, url);
                //draw the GPS track
                if (trackLocations != null) {
                    // Draws a track restored from saved state. drawGPSTrack below draws it again,
                    // and drawCurrentGPSTrack calls removeCurrentGPSTrack before each add.
                    if (!trackLocations.isEmpty())
                        drawCurrentGPSTrack();
                }

                // if monitored area id present show it on map
                if (mission.getMonitoredAreaId() != null) {
                    MonitoredArea area = MonitoredAreaManager.getInstance(getApplication()).getMonitoredArea(mission.getMonitoredAreaId());
                    if (area != null) {
                        String poly = area.getPolygonAsString();
                        // The layer name is missionId followed by the monitored area id. The layer
                        // dialog builds the same name to remove this drawing.
                        String name = mission.getMissionId() + mission.getMonitoredAreaId();
                        olWebView.addFeatureWithStyle(poly, name, false, OLWebView.Style.LINE_ORANGE);
                        olWebView.centerMapOnPolygon(poly);
                        // Fits the view to the polygon over 2000 ms.
                        olWebView.fitToExtentWithAnimation(poly, 2000);
                    }
                }


                // The target is handled after the area, so when both exist, the target's centering
                // and fit calls are issued last.
                if (mission.getTargetId() != null && mission.getTargetPolygon() != null) {
                    try {
                        String name = mission.getMissionId() + mission.getTargetId();
                        String polygon = Tools.stringifyPolygon(mission.getTargetPolygon());
                        olWebView.addFeature(polygon, name, false);
                        olWebView.centerMapOnPolygon(polygon);
                        olWebView.fitToExtentWithAnimation(polygon, 2000);
                    } catch (JSONException e) {
                        // the target polygon could not be serialized, it is not drawn
                    }
                }
                // Adds the saved tracks and the current track when displayGPSTrack is true, or
                // removes both when it is false.
                drawGPSTrack();

            }
        });
        // Starts loading the map page. The callback above runs when loading finishes.
        olWebView.loadOLPage();

        //Build the mission list used to add or remove missions layers
        initLayerStackDialog();

        // Asks for location permission at start-up. The answer arrives in
        // onRequestPermissionsResult.
        if (!this.checkPermission()) {
            this.requestPermission();
        }

        FloatingActionButton dialogBtn = (FloatingActionButton) findViewById(R.id.layer_stack_fab);
        dialogBtn.setOnClickListener(view -> {
            // The dialog was already built in onCreate, so it is only rebuilt if it is null.
            if (layerStackDialog == null)
                initLayerStackDialog();
            layerStackDialog.show();

        });
        myLocation = (FloatingActionButton) findViewById(R.id.my_location_fab);
        // Pressing the button starts a one-off location lookup.
        myLocation.setOnClickListener(view -> getCurrentLocation());

    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Adds nothing to the superclass behaviour.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Stops recording and unregisters the receiver only when onCreate got far enough to set
     * trackIntent, which it does before registering the receiver.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackIntent != null) {
            this.stopService(trackIntent);
            unregisterReceiver(receiver);
        }
        if (olWebView != null)
            olWebView.destroy();
    }

    /**
     * Fixes are saved as a plain list. restoreSaveInstance rebuilds the timestamp keys from each
     * Location's getTime.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values come out of the TreeMap in timestamp order.
        outState.putParcelableArrayList("locationList", new ArrayList<>(trackLocations.values()));
        outState.putParcelable("mission", mission);
        outState.putBoolean("displayGPSTrack", displayGPSTrack);
    }


    /**
     * The system back button goes through the same confirmation as the action-bar up button.
     */
    @Override
    public void onBackPressed() {
        goBack();
    }

    ///////// WIDGET LAYOUT FUNCTIONS ///////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // GPSTrackService.REQUEST_GPS is the request code used by requestPermission; only the
        // first result is checked. A grant restarts the track service, which could not track before.
        if (requestCode == GPSTrackService.REQUEST_GPS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Stops and then starts the service.
            this.stopService(trackIntent);
            this.startService(trackIntent);
        }
    }

    /**
     * If GPS is enabled, turn on the GPS track recording switch, otherwise ask to enable GPS
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.map_menu, menu);
        // The switch lives inside the action view of the menu item, a RelativeLayout, so it is
        // found through that view and not through the menu item.
        switchRecord = (Switch) ((RelativeLayout) menu.findItem(R.id.switch_gps_item).getActionView()).findViewById(R.id.switch_gps);
        // Turning the switch on starts recording only when GPS is enabled and permission is
        // granted. Turning it off stops the service.
        switchRecord.setOnCheckedChangeListener((compoundButton, isOn) -> {
            if (isOn) {
                if (!this.isGPSEnabled()) {
                    // switch to off
                    this.askTurnOnGPS();
                    // Unchecking here fires this listener again with isOn false, which shows the
                    // record_off toast and calls stopService.
                    switchRecord.setChecked(false);
                } else {

                    Toast.makeText(this, R.string.record_on, Toast.LENGTH_SHORT).show();
                    // Without permission the service is not started here.
                    // onRequestPermissionsResult starts it if the user grants permission.
                    if (!this.checkPermission()) {
                        this.requestPermission();
                    } else {
                        this.startService(trackIntent);
                    }
                }
            } else {

                //Stopping the GPS Track service

                Toast.makeText(this, R.string.record_off, Toast.LENGTH_SHORT).show();
                this.stopService(trackIntent);
            }
        });
        // When GPS is enabled, recording starts automatically. Checking the switch fires the
        // listener above if the switch was unchecked.
        if (!this.isGPSEnabled()) {
            this.askTurnOnGPS();
        } else {
            switchRecord.setChecked(true);
        }

        return true;
    }

    /**
     * Observation screens receive the mission as the "mission" extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Intent intent;

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                return true;
            case R.id.add_obs:

                intent = new Intent(this, CreateObservationActivity.class);
                intent.putExtra("mission", mission);
                startActivity(intent);
                return true;
            case R.id.list_obs:
                intent = new Intent(this, ListObservationOfMissionActivity.class);
                intent.putExtra("mission", mission);
                startActivity(intent);
                return true;
            // Consumed with no action, because the switch in the item's action view handles input.
            case R.id.switch_gps_item:
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    ////////// LOCATION RECOVERY, PERMISSION & SERVICE FUNCTIONS /////////////


    /**
     * Check if the access gps permission is accepted for this app
     */
    private boolean checkPermission() {
        // Before Android 6.0 location permissions are granted at install time, so no runtime check
        // is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        int fine = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int coarse = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // True only when both fine and coarse location are granted.
        return !(fine != PackageManager.PERMISSION_GRANTED || coarse != PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Request gps access permission
     */
    private void requestPermission() {
        // request permission here
        String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // The request code is matched in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, permissions, GPSTrackService.REQUEST_GPS);
    }


    /**
     * Check if GPS location is enabled at system level
     */
    private boolean isGPSEnabled() {
        // Reports false when the location service is unavailable.
        LocationManager manager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } else {
            return false;
        }
    }

    /**
     * Turn on GPS location system setting
     */
    private void askTurnOnGPS() {
        // Asks the user to turn on GPS and offers to open the system location settings.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final String message = getResources().getString(R.string.ask_enable_gps);
        final MapActivity activity = this;
        builder.setMessage(message).setTitle(getResources().getString(R.string.alert_title_location))
                .setPositiveButton(getResources().getString(R.string.enable),
                        (d, which) -> {
                            // Opens the system location-source settings screen, then closes the
                            // dialog.
                            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                            d.dismiss();
                        }
                )
                .setNegativeButton(getResources().getString(R.string.cancel),
                        (d, which) -> {
                            d.cancel();
                        }
                );
        final Dialog dialog = builder.create();
        // Tapping outside the dialog cancels it, the same as the negative button.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    ////////// LOCATION RECOVERY AND DRAWING OF LOCATIONS & TRACK  /////////////

    /**
     * Retrieve location from LocationService
     */
    private void getCurrentLocation() {
        // Without permission, this only requests permission. The user has to press the button
        // again after granting it.
        if (this.checkPermission()) {
            if (this.isGPSEnabled()) {
                // The progress circle is shown only when the GPS provider is enabled, but the
                // lookup below runs either way.
                showFabProgress(true);
            }
            LocationService locationService = new LocationService(this);
            /*
            timeout of 20 seconds
             */
            long timeout = 20000;

            // Uses a 20000 ms timeout. A false return is handled as a failure to start the lookup,
            // and a null Location in the callback as a lookup that found nothing.
            if (!locationService.getLocation(timeout, new LocationService.LocationResult() {
                @Override
                public void gotLocation(Location location) {
                    if (location != null) {
                        // Draws the track and the position marker, then flies to the fix at zoom
                        // 18 over 3000 ms.
                        MapActivity.this.onReceiveLocation(location);
                        // animate view to the location recovered
                        olWebView.flyToMapCenterAnimation(location.getLongitude(), location.getLatitude(), 18, 3000);
                        // The callback may run off the UI thread, so button changes are posted to
                        // it.
                        MapActivity.this.runOnUiThread(() -> {
                            MapActivity.this.showFabProgress(false);
                            // The active icon also disables the button. notifyUserEndMove
                            // re-enables it when the user moves the map.
                            MapActivity.this.setFloatingButtonDrawable(true);
                        });
                    } else {
                        // failed to find user
                        MapActivity.this.runOnUiThread(() -> {
                            Toast.makeText(MapActivity.this, R.string.failed_location, Toast.LENGTH_SHORT).show();
                            MapActivity.this.showFabProgress(false);
                            MapActivity.this.setFloatingButtonDrawable(false);
                        });
                    }
                }
            })) {
                // failed to retrieve location
                MapActivity.this.runOnUiThread(() -> {
                    MapActivity.this.showFabProgress(false);
                    MapActivity.this.setFloatingButtonDrawable(false);
                    Toast.makeText(MapActivity.this, R.string.retrieve_location_failed, Toast.LENGTH_SHORT).show();
                });
            }
        } else { /// request permission
            this.requestPermission();
        }
    }

    /**
     * Draw the location received as a parameter
     *
     * @param location Location to draw
     */
    private void onReceiveLocation(Location location) {
        // Redraws the whole current track, then moves the position marker to this fix.
        if (location != null) {
            this.drawCurrentGPSTrack();
            this.drawCurrentPositionPoint(location);
        }

    }

    /**
     * Keeps the order of the collection. For trackLocations.values() that is ascending timestamp
     * order.
     */
    private List<LonLat> toLonLats(Collection<Location> locations) {
        List<LonLat> lonLats = new ArrayList<>();
        for (Location loc : locations) {
            lonLats.add(new LonLat(loc.getLongitude(), loc.getLatitude()));
        }
        return lonLats;
    }

    ////////// DRAWING FUNCTIONS /////////////

    /**
     * Draw the current position on map,
     *
     * @param location : the point to draw
     */
    private void drawCurrentPositionPoint(Location location) {
        if (location != null) {
            // The marker always uses the name "currentLocation", and removing it first keeps one
            // marker on the map.
            olWebView.removeDrawing("currentLocation");
            olWebView.addCurrentPosition(location.getLongitude(), location.getLatitude(), "currentLocation");
            // Recentres on the fix over 1000 ms.
            olWebView.centerMapWithAnimation(1000, location.getLongitude(), location.getLatitude());
        }
    }

    /**
     * If the GPS track is displayed, redraw the current GPS track from the recorded locations
     */
    private void drawCurrentGPSTrack() {

        // Does nothing when the track is hidden, so fixes are still stored but not drawn.
        if (displayGPSTrack) {
            olWebView.removeCurrentGPSTrack();
            List<LonLat> lonLats = new ArrayList<>();
            // TreeMap values come in ascending timestamp order, so fixes received with times 3, 1,
            // 2 are drawn as a line through 1, 2, 3.
            for (Location loc : trackLocations.values()) {
                lonLats.add(new LonLat(loc.getLongitude(), loc.getLatitude()));

            }
            olWebView.addCurrentGPSTrack(lonLats);
        }

    }


    /**
     * If on : -  Add all old GPS tracks to the old gps track layer
     * - Add current track
     * Off  :   -   Delete the current and old GPS tracks
     */
    private void drawGPSTrack() {
        // oldTracks can be null if GPSTrackManager returned null, so it is checked before the
        // loop.
        if (displayGPSTrack) {
            if (oldTracks != null) {
                for (List<LonLat> track : oldTracks)
                    olWebView.addOldGPSTrack(track);
            }

            drawCurrentGPSTrack();
        } else {
            // Hiding removes both the current and the saved track layers.
            olWebView.removeCurrentGPSTrack();
            olWebView.removeOldGPSTrack();
        }
    }


    /**
     * Broadcast receiver of service locations broadcast
     */
    class LocationBroadcastReceiver extends BroadcastReceiver {
        /**
         * One intent can carry a location and a GPS status. The serviceDestroyed flag is read only
         * when no gpsEnabled extra is present.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Location location = intent.getParcelableExtra(locationBroadcast);
            if (location != null) {  //receive location
                // Fixes are keyed by their time in milliseconds, so a second fix with the same
                // timestamp replaces the first.
                trackLocations.put(location.getTime(), location);
                onReceiveLocation(location);
            }
            String broadcastedGpsEnabled = intent.getStringExtra(gpsEnabled);
            if (broadcastedGpsEnabled != null) { //receive gps enabled status
                // parseBoolean treats any value other than "true", ignoring case, as false.
                if (Boolean.parseBoolean(broadcastedGpsEnabled)) {
                    //Restart the service
                    MapActivity.this.stopService(trackIntent);
                    // GPS came back on, so the service is stopped and started again.
                    MapActivity.this.startService(trackIntent);
                } else {
                    // The switch exists only after onCreateOptionsMenu has run. Before that, a
                    // GPS-off status is ignored.
                    if (switchRecord != null) {
                        switchRecord.setChecked(false);
                        MapActivity.this.askTurnOnGPS();
                    }
                }
            } else {   //service destroyed

                if (intent.getBooleanExtra(serviceDestroyed, false)) {
                    // An empty recording is not saved. Only the map is reset.
                    if (trackLocations.isEmpty()) {
                        trackLocations = new TreeMap<>();
                    } else {
                        GPSTrackManager trackManager = GPSTrackManager.getInstance(getApplication());
                        // Saves the finished track. It is also added to oldTracks so a later
                        // drawGPSTrack call includes it, the current track layer is renamed, and a
                        // fresh map starts the next recording.
                        trackManager.saveTrack(trackLocations, mission);
                        oldTracks.add(toLonLats(trackLocations.values()));
                        olWebView.renameCurrentTrackLayer();
                        trackLocations = new TreeMap<>();
                    }
                }
            }
        }
    }

    /**
     * create a dialog which gives choice for map layer like mission and background layer
     */
    private void initLayerStackDialog() {

        // Builds the layer dialog: a basemap choice plus one expandable entry for this mission
        // with a box per layer.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        MonitoredAreaManager areaManager = MonitoredAreaManager.getInstance(this.getApplication());
        LayoutInflater layoutInflater = getLayoutInflater();
        // Inflated with no parent, because the builder's setView attaches the view.
        View dialogView = layoutInflater.inflate(R.layout.fragment_dialog_layer_stack, null);
        LinearLayout missionList = (LinearLayout) dialogView.findViewById(R.id.layer_stack_list_missions);

        ((RadioGroup) dialogView.findViewById(R.id.layer_stack_basemap)).setOnCheckedChangeListener((radioGroup, i) -> {
            switch (radioGroup.getCheckedRadioButtonId()) {
                case R.id.layer_stack_osm:
                    olWebView.changeToOSM();
                    break;
                case R.id.layer_stack_bing:
                    olWebView.changeToBing();
                    break;
            }
        });

        // The only entry: a title box, an arrow toggle and a container of child boxes.
        LinearLayout missionListItem = (LinearLayout) getLayoutInflater().inflate(R.layout.layer_stack_item, null);
        CheckBox titleCheckBox = (CheckBox) missionListItem.findViewById(R.id.title_checkBox);
        LinearLayout layers = (LinearLayout) missionListItem.findViewById(R.id.children_layout);
        titleCheckBox.setText(mission.getTitle());
        titleCheckBox.setTypeface(titleCheckBox.getTypeface(), Typeface.BOLD);
        // Checking or unchecking the title sets every child box to the same state, which runs each
        // child's listener.
        titleCheckBox.setOnCheckedChangeListener((button, value) -> {
            for (int j = 0; j < layers.getChildCount(); j++) {
                CheckBox child = (CheckBox) layers.getChildAt(j);
                child.setChecked(value);
            }

        });
        titleCheckBox.setPadding(0, 0, 5, 0);


        if (mission.getMonitoredAreaId() != null) {
            MonitoredArea area = areaManager.getMonitoredArea(mission.getMonitoredAreaId());
            if (area != null) {
                String poly = area.getPolygonAsString();
                // The area box is added only when the area exists and has a polygon string.
                if (poly != null) {
                    CheckBox aoiCheckbox = new CheckBox(this);
                    aoiCheckbox.setText(mission.getMonitoredAreaTitle());
                    // Draws or removes the area under the same name onCreate used, so unchecking
                    // removes the drawing that was added at page load.
                    aoiCheckbox.setOnCheckedChangeListener((button, checked) -> {
                        String name = mission.getMissionId() + mission.getMonitoredAreaId();
                        if (checked) {
                            olWebView.addFeatureWithStyle(poly, name, false, OLWebView.Style.LINE_ORANGE);
                        } else {
                            olWebView.removeDrawing(name);
                        }
                    });

                    layers.addView(aoiCheckbox);
                }
            }
        }


        // A target box appears when there is a target id, or when the target title equals the
        // custom_polygon string.
        if (mission.getTargetId() != null || (mission.getTargetTitle() != null && mission.getTargetTitle().equals(getString(R.string.custom_polygon)))) {
            CheckBox targetCheckbox = new CheckBox(this);
            // A missing title shows the no_title string.
            String text = mission.getTargetTitle() == null ? getString(R.string.no_title) : mission.getTargetTitle();
            targetCheckbox.setText(text);
            targetCheckbox.setOnCheckedChangeListener((button, checked) -> {
                if (checked) { //draw the target
                    try {
                        // String concatenation turns a null target id into "null", so mission "m1"
                        // with no target id gives the name "m1null". The add and remove branches
                        // build the same name.
                        String name = mission.getMissionId() + mission.getTargetId();
                        String polygon = Tools.stringifyPolygon(mission.getTargetPolygon());
                        olWebView.addFeature(polygon, name, false);


                    } catch (JSONException e) {
                        // the target polygon could not be serialized, it is not drawn
                    }
                } else {
                    String name = mission.getMissionId() + mission.getTargetId();
                    olWebView.removeDrawing(name);
                }
            });
            layers.addView(targetCheckbox);
        }


        CheckBox gpsTrackCheckBox = new CheckBox(this);
        gpsTrackCheckBox.setText(getString(R.string.gps_track));
        // Stores the choice, then draws or removes every track.
        gpsTrackCheckBox.setOnCheckedChangeListener((button, checked) -> {
            this.displayGPSTrack = checked;
            this.drawGPSTrack();
        });
        layers.addView(gpsTrackCheckBox);

        //arrow toggle listener
        ToggleButton arrow = (ToggleButton) missionListItem.findViewById(R.id.arrow);
        // The arrow shows or hides the child boxes.
        arrow.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                layers.setVisibility(LinearLayout.VISIBLE);
            } else {
                layers.setVisibility(LinearLayout.GONE);
            }
        });
        // The entry starts expanded.
        arrow.setChecked(true);
        layers.setVisibility(LinearLayout.VISIBLE);

        // add this to list
        missionList.addView(missionListItem);
        builder.setView(dialogView);

        // Close only dismisses the dialog. Box changes have already been applied by their
        // listeners.
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        // Checking the title box checks each child box, so every child listener runs now: the area
        // and target are drawn. The GPS track box then takes back the restored displayGPSTrack.
        boolean showGPSTrack = displayGPSTrack;
        titleCheckBox.setChecked(true);
        // Checking the title box set displayGPSTrack to true through the GPS box listener. If the
        // restored value was false, this unchecks the box, whose listener sets it back to false
        // and removes the tracks. If it was true, the box is already checked and no listener runs.
        gpsTrackCheckBox.setChecked(showGPSTrack);
        // The dialog is created but not shown. The layer button shows it.
        layerStackDialog = builder.create();

    }


    /// UTILS ////////

    /**
     * Display or hide progress circle used for intermediate loading while retrieving current position
     *
     * @param value : true to display, false to hide
     */
    private void showFabProgress(boolean value) {
        // Both views are looked up on every call. The circle and the button are disabled while the
        // progress shows and enabled again when it hides.
        final FABProgressCircle fabProgressCircle = (FABProgressCircle) findViewById(R.id.fabProgressCircle);
        final FloatingActionButton fabButton = (FloatingActionButton) findViewById(R.id.my_location_fab);
        if (value) {
            fabProgressCircle.show();
        } else {
            fabProgressCircle.hide();
        }

        fabProgressCircle.setEnabled(!value);
        fabButton.setEnabled(!value);
        fabProgressCircle.setClickable(!value);
        fabButton.setClickable(!value);
    }


    /**
     * Set the actif user position icon or set default location icon
     *
     * @param active : if true, use the actif user position icon, if false default location icon
     */
    private void setFloatingButtonDrawable(boolean active) {
        // Does nothing if the button has not been found yet.
        if (myLocation != null) {
            if (active) {
                myLocation.setImageResource(R.drawable.ic_nav);
                // Active state: the click handler is removed and the button disabled, so the user
                // cannot start another lookup while the map follows the fix.
                myLocation.setOnClickListener(null);
                myLocation.setEnabled(false);
                myLocation.setClickable(false);
            } else {
                myLocation.setImageResource(R.drawable.ic_my_location_white);
                // Default state: the listener is replaced with one that starts a new lookup, and
                // the button is enabled again.
                myLocation.setOnClickListener(null);
                myLocation.setOnClickListener(view -> MapActivity.this.getCurrentLocation());
                myLocation.setEnabled(true);
                myLocation.setClickable(true);
            }
        }

    }

    /**
     * Both back paths end here.
     */
    private void goBack() {
        this.stopFieldSession();
    }

    /**
     * After a warning dialog, go back to last activity
     */
    private void stopFieldSession() {

        // "No" closes the dialog with no action, so the activity stays open.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.stop_field_mission)
                .setPositiveButton(R.string.yes, (dialogInterface, i) -> {
                    GPSTrackManager trackManager = GPSTrackManager.getInstance(this.getApplication());
                    // Saves the current fixes, whether or not recording is on, before leaving.
                    trackManager.saveTrack(trackLocations, mission);
                    // Calls the superclass directly, because this class's onBackPressed would open
                    // this dialog again.
                    MapActivity.super.onBackPressed();
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }


    /**
     * Rebuilds trackLocations from the saved list. Fixes with equal timestamps collapse into one
     * entry, and a missing key gives an empty map.
     */
    private void restoreSaveInstance(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey("locationList")) { //restore field
            ArrayList<Location> locations = savedInstanceState.getParcelableArrayList("locationList");
            trackLocations = new TreeMap<>();
            for (Location location : locations) {
                trackLocations.put(location.getTime(), location);
            }
        } else {
            trackLocations = new TreeMap<>();
        }

        // If the key is absent, displayGPSTrack keeps its default of true.
        if (savedInstanceState.containsKey("displayGPSTrack"))
            displayGPSTrack = savedInstanceState.getBoolean("displayGPSTrack");
    }
}
