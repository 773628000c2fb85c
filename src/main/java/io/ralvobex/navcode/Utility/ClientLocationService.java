package io.ralvobex.navcode.Utility;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import io.ralvobex.navcode.R;

/**
 * Follows the customer's location while an order is under way: it subscribes to the order's
 * PubNub channel, whose messages ClientLocationPubNubSubscriber hands to OrderStartedActivity.
 */
public class ClientLocationService extends Service {

    private static final String CHANNEL_ID = "navcode_order";
    private static final int NOTIFICATION_ID = 1002;

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, MyService.buildNotification(this, CHANNEL_ID, getString(R.string.following_client)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ClientLocationPubnub.getInstance(this).subscribe();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ClientLocationPubnub.getInstance(this).stopPubnub();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
