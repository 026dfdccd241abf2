/*
 * Runs as a sticky foreground service that, once location permission is granted, asks the GPS
 * provider for fixes at most once a minute and sends package-limited broadcasts as events happen.
 * onCreate registers the single inner listener and posts the ongoing notification, and onDestroy
 * unregisters it. The listener's callbacks turn each fix and each GPS on/off change into a
 * broadcast. The gpsEnable flag is seeded from the provider state in onCreate and then kept
 * current by the listener. Receivers tell messages apart by extra: "location" (a Location),
 * "gpsEnabled" (the string "true" or "false") or "serviceDestroyed" (true).
 */
package fr.galvirio.flegtWatch.app.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import fr.galvirio.flegtWatch.app.R;

/**
 * Foreground service that requests GPS fixes and broadcasts each fix, GPS on/off changes and its
 * own destruction. Every broadcast uses the action "fr.galvirio.flegtWatch.app" and is limited
 * to this app's package.
 */
public class GPSTrackService extends Service {

    public static final int REQUEST_GPS = 0;
    private static final boolean debug = false;
    /**
     * Shared between onCreate and the listener; its current value is what each status broadcast
     * carries.
     */
    private boolean gpsEnable = false;

    /**
     * 1000 * 60 * 1 = 60,000 ms, the minimum time between fixes passed to requestLocationUpdates.
     */
    private final long LOCATION_INTERVAL = 1000 * 60 * 1; // une minute

    /**
     * A minimum distance of 0 m means fixes are not filtered by movement; only the interval spaces
     * them.
     */
    private final float LOCATION_DISTANCE = 0;


    private LocationManager lm;
    /**
     * Index 0 is used both to register and to unregister, so removeUpdates receives the same
     * instance that requestLocationUpdates got.
     */
    private final MyLocationListener[] locationListeners = new MyLocationListener[]{
            new MyLocationListener(LocationManager.GPS_PROVIDER)};

    /**
     * Below API 23 permissions are granted at install time, so the result is true; otherwise fine
     * and coarse location must both be granted, and a missing one gives false.
     */
    public boolean checkPermission() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        int permissionFineLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        int permissionCoarseLocation = ContextCompat.checkSelfPermission(this.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if ((permissionFineLocation != PackageManager.PERMISSION_GRANTED) || (permissionCoarseLocation != PackageManager.PERMISSION_GRANTED)) {
            return false;
        } else {
            return true;
        }

    }


    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // START_STICKY makes the system recreate the service after killing it, possibly with a
        // null intent, which is harmless here because the intent is not read.
        return START_STICKY;
    }

    @Override
    public void onCreate() {

        // With a permission missing, onCreate returns before requesting updates or calling
        // startForeground; lm stays null, so onDestroy skips removeUpdates but still broadcasts
        // its destruction.
        if (!checkPermission()) {
            return;
        }

        lm = (LocationManager) this.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);

        if (lm != null) {
            gpsEnable = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            // Registration does not depend on gpsEnable, so the listener is already in place to
            // receive enable and disable callbacks while GPS is off.
            lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    locationListeners[0]);
        }

        String idChannel = createNotificationChannel((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
        Notification notification = new NotificationCompat.Builder(this, idChannel)
                .setOngoing(true)
                .setContentText(getString(R.string.recording_GPS))
                .setSmallIcon(R.mipmap.ic_logo_flegt_watch)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
        // onDestroy's stopForeground(true) removes this notification again.
        startForeground(1337, notification);
    }

    @NonNull
    private String createNotificationChannel(NotificationManager notificationManager){
        String id;
        // Notification channels exist only from API 26; on older versions the builder ignores the
        // channel id, so a fixed id is returned and nothing is registered.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return "default";
        } else {
            id = "GPSTrackService";
            String name = getString(R.string.recording_GPS);
            NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
            // The importance is replaced before registration, so the channel is created with
            // IMPORTANCE_NONE rather than IMPORTANCE_HIGH.
            channel.setImportance(NotificationManager.IMPORTANCE_NONE);
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            notificationManager.createNotificationChannel(channel);
        }
        return id;
    }

    private void sendBroadcastServiceDestroyed(){
        Intent intent = new Intent();
        intent.setAction("fr.galvirio.flegtWatch.app");
        intent.setPackage(getPackageName());

        intent.putExtra("serviceDestroyed", true);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The destruction broadcast goes out before location updates are removed and before the
        // notification is taken down.
        sendBroadcastServiceDestroyed();
        if (lm != null) {
            lm.removeUpdates(locationListeners[0]);
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients must start the service instead.
        return null;
    }

    private class MyLocationListener implements LocationListener {
        private Location current;

        public MyLocationListener(String provider) {
            // Starts as an empty Location carrying only the provider name, so current is never
            // null, even before the first fix.
            current = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            current.set(location);
            Intent intent = new Intent();

            intent.setAction("fr.galvirio.flegtWatch.app");
            intent.setPackage(getPackageName());
            // The broadcast carries the incoming Location object, not the copy held in current.
            intent.putExtra("location", location);
            sendBroadcast(intent);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            // Only GPS provider changes update the flag and are broadcast.
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsEnable = true;
                sendBroadcastGPSStatus();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (provider.equals(LocationManager.GPS_PROVIDER)) {
                gpsEnable = false;
                sendBroadcastGPSStatus();
            }
        }

        private void sendBroadcastGPSStatus(){
            Intent intent = new Intent();

            intent.setAction("fr.galvirio.flegtWatch.app");
            intent.setPackage(getPackageName());
            // The flag is sent as the string "true" or "false", so receivers must read it as a
            // String extra, not as a boolean.
            intent.putExtra("gpsEnabled", String.valueOf(gpsEnable));
            sendBroadcast(intent);
        }

    }
}
