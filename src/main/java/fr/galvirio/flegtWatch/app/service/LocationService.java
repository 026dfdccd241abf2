/*
 * Obtains one GPS fix for an activity, bounded by a timeout. getLocation first checks permissions,
 * asking for them and returning false when they are missing. With GPS on, it registers a
 * single-update listener and a Timer; whichever runs first cancels the other, and the timer falls
 * back to the last known GPS location. With GPS off, it shows a dialog leading to the location
 * settings. The result callback and timer are fields shared by getLocation, the timer task and the
 * listener, so a new call replaces them for any request still pending.
 */
package fr.galvirio.flegtWatch.app.service;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import fr.galvirio.flegtWatch.app.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A service for fetching GPS location
 */
public class LocationService {

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it with the user's answer.
     */
    private static final int REQUEST_GPS = 0;
    public static final String SEPARATOR = " ; ";
    private boolean gpsEnable = false;
    private final Activity activity;
    private final LocationManager lm;
    private Timer timer;
    private LocationResult result;

    public LocationService(Activity activity) {
        this.activity = activity;
        this.lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    }

    private boolean checkPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        // A null activity gives false on API 23 and above, because there is no context to check
        // against.
        if (activity == null) return false;
        int permissionFineLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((permissionFineLocation != PackageManager.PERMISSION_GRANTED) || (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            return true;
        }
    }


    private void requestPermission() {
        // The user's answer arrives later through the activity, which is why getLocation returns
        // false and has to be called again once access is granted.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_GPS);
    }


    /**
     * Get user location from the GPS provider
     *
     * @param timeout in ms
     * @param result LocationResult
     */
    public boolean getLocation(long timeout, LocationResult result) {
        // Stored before the permission check so both the listener and the timer task deliver to
        // the latest caller's callback.
        this.result = result;

        if (!checkPermission()) {
            requestPermission();
            return false;
        }

        if (lm != null) {
            gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

            if (gpsEnable) {
                // A null looper means the callback runs on the calling thread's Looper, so this
                // must be called from a thread that has one, such as the main thread.
                lm.requestSingleUpdate(LocationManager.GPS_PROVIDER, locationListenerGps, null);
                timer = new Timer();
                // The task runs on the Timer's own background thread after timeout ms, for example
                // after 30,000 ms when timeout is 30000.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // no fix came in time: the single update is withdrawn, so a late one
                        // reports no second result, and this timer's thread ends after this run
                        lm.removeUpdates(locationListenerGps);
                        timer.cancel();
                        Location loc;
                        try {
                            // Falls back to the last GPS fix the system holds; when there is none,
                            // the callback below receives null.
                            loc = gpsEnable ? lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
                        } catch (SecurityException e) {
                            // User may already select reject location, so we must not crash.
                            return;
                        }
                        if (loc != null) {
                            result.gotLocation(loc);
                            return;
                        }
                        result.gotLocation(null);
                    }
                }, timeout);
                return true;
            } else {
                // GPS is off: the dialog only offers the settings screen, and the method returns
                // false, so the caller must try again after the user switches GPS on.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getResources().getString(R.string.ask_enable_gps))
                        .setTitle(activity.getResources().getString(R.string.alert_title_location))
                        .setPositiveButton(activity.getResources().getString(R.string.enable), (dialogInterface, i) -> {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            activity.startActivity(intent);
                            dialogInterface.dismiss();
                        })
                        .setNegativeButton(activity.getResources().getString(R.string.cancel), (dialogInterface, i) -> dialogInterface.cancel());
                Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        }
        // Also reached when no LocationManager could be obtained.
        return false;
    }


    /**
     * loc is null when the timeout passed with no cached GPS fix; when the timer delivers the
     * result, this call runs on the Timer's thread rather than on the looper thread.
     */
    public interface LocationResult {
        void gotLocation(Location loc);
    }

    private final LocationListener locationListenerGps = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Cancelling stops the timeout fallback from also delivering a result, and purge drops
            // the cancelled task from the timer's queue.
            timer.cancel();
            timer.purge();
            result.gotLocation(location);
        }

        @Override
        public void onProviderDisabled(String arg0) {
        }

        @Override
        public void onProviderEnabled(String arg0) {
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2) {
        }
    };
}
