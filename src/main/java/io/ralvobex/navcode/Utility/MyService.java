/*
 * Runs as a foreground service while the driver is online and turns every fused location fix into
 * a PubNub message on the live-tracking channel. onCreate shows the ongoing notification, builds a
 * high-accuracy request whose interval comes from the session, and registers a callback on the
 * main looper. onDestroy removes that same callback. buildNotification is static so
 * ClientLocationService can post its notification the same way on its own channel.
 */
package io.ralvobex.navcode.Utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import io.ralvobex.navcode.R;

import java.util.HashMap;

/**
 * Live tracking while the driver is online: each location fix is published on the live-tracking
 * channel as {driverId, latitude, longitude}. BaseActivity starts it on going online and stops it
 * on going offline.
 */
public class MyService extends Service {

    /**
     * This channel and id differ from ClientLocationService's, so the two notifications stay
     * separate.
     */
    private static final String CHANNEL_ID = "navcode_tracking";
    private static final int NOTIFICATION_ID = 1001;

    private SessionManager sessionMgr;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        sessionMgr = new SessionManager(this);
        // This runs before the location request is built, so the notification is up even if the
        // permission check below fails.
        startForeground(NOTIFICATION_ID, buildNotification(this, CHANNEL_ID, getString(R.string.tracking)));

        LocationRequest locationRequest = new LocationRequest();
        // The interval is read once here, so a changed session value only applies when the service
        // is created again.
        locationRequest.setInterval(intervalMillis());
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // A result can carry several fixes; each one becomes its own message, and the
                // driver id is read from the session for each fix.
                for (Location location : locationResult.getLocations()) {
                    HashMap<String, Object> message = new HashMap<>();
                    message.put("driverId", sessionMgr.getDriverId());
                    message.put("latitude", location.getLatitude());
                    message.put("longitude", location.getLongitude());
                    ClientLocationPubnub.getInstance(MyService.this)
                            .publishOnPubnub(Endpoints.PUBNUB_CHANNEL_NAME_LIVETRACKING, message);
                }
            }
        };
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        try {
            // Callbacks arrive on the main looper. Without location permission the
            // SecurityException is only printed, and the service stays in the foreground but
            // publishes nothing.
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
            System.out.println("NO LOCATION PERMISSION : " + e);
        }
    }

    /**
     * The app-version reply's refresh interval wins over the login reply's timer; both are in
     * seconds.
     */
    private long intervalMillis() {
        // For example, a refresh interval of "9" gives 9000 ms; if that is unset, a timer of "2.5"
        // gives 2500 ms; if both are unset or not numbers, parseDouble throws and 5000 ms is used.
        String seconds = sessionMgr.getLocationRefreshInterval();
        if (seconds.isEmpty()) {
            seconds = sessionMgr.getLocationUpdateTime();
        }
        try {
            return (long) (Double.parseDouble(seconds) * 1000);
        } catch (NumberFormatException e) {
            return 5000;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This must pass the same callback object that onCreate registered, or fixes keep arriving
        // after the service is gone.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        ApplicationController.killedService();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The ongoing notification a foreground service must show, on its own channel from Android O.
     */
    static Notification buildNotification(Context context, String channelId, String text) {
        // Channels exist only from Android O; creating one whose id already exists leaves it in
        // place, so repeated calls are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(channelId,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_launcher_background)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
    }
}
