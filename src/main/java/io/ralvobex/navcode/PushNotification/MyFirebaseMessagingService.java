/*
 * Handles incoming Firebase data messages for new and cancelled orders, choosing by the numeric
 * "action" field. Action 1 offers an order: in the background it unlocks and wakes the screen and
 * opens the order screen, and in the foreground it broadcasts the offer inside the app package.
 * Action 2 posts a cancellation notification on channel "123", which setupChannels creates on
 * Android O and later, then wakes the screen and broadcasts an order-cancelled event. The
 * notificationManager field is set in the action 2 branch before setupChannels reads it.
 */
package io.ralvobex.navcode.PushNotification;

import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import io.ralvobex.navcode.Activities.BaseActivity;
import io.ralvobex.navcode.Activities.OrderAcceptedActivity;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.UtilityMethods;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Each data entry becomes a string value, so every field below is read with getString; a
        // missing key throws JSONException and skips the rest of the handling.
        JSONObject object = new JSONObject(remoteMessage.getData());

        try {

            if ((Integer.valueOf(object.getString("action")) == 1)) {
                System.out.println("ORDER ID : " + object.getString("orderId"));


                // In the background, the screen is unlocked and woken and the order screen is
                // launched directly; the lock screen comes back when the offer times out. In the
                // foreground, a broadcast lets the visible screen react instead.
                if (UtilityMethods.isApplicationSentToBackground(getApplicationContext())) {
                    System.out.println("BACKGROUND");

                    KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                    // The order id tags this keyguard lock and, below, the wake lock.
                    KeyguardManager.KeyguardLock mylock = km.newKeyguardLock(object.getString("orderId"));
                    mylock.disableKeyguard();
                    // The timeout value is in milliseconds and must parse as a long: with "30000"
                    // the keyguard is re-enabled 30 seconds later on the main thread.
                    new Handler(Looper.getMainLooper()).postDelayed(mylock::reenableKeyguard, Long.parseLong(object.getString("timeout")));

                    PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl;
                    wl= pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, object.getString("orderId"));
                    wl.acquire(5000); // timeout after which the wake lock is released

                    Intent i = null;
                    // Only the exact string "1" opens OrderAcceptedActivity; any other value opens
                    // BaseActivity and is passed on as "0". The NEW_TASK flag is needed because
                    // the screen is started from a service context, not from an activity.
                    if(object.getString("secondOrder").equals("1")){
                        i = new Intent(getApplicationContext(), OrderAcceptedActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("orderId", object.getString("orderId"));
                        i.putExtra("timeoutTime", object.getString("timeout"));
                        i.putExtra("secondOrder", "1");
                    } else {
                        i = new Intent(getApplicationContext(), BaseActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        i.putExtra("orderId", object.getString("orderId"));
                        i.putExtra("timeoutTime", object.getString("timeout"));
                        i.putExtra("secondOrder", "0");
                    }
                    getApplicationContext().startActivity(i);

                } else {
                    System.out.println("FOREGROUND");
                    Intent intent = new Intent();
                    // setPackage limits delivery to receivers in this app.
                    intent.setAction("io.ralvobex.navcode.neworder");
                    intent.setPackage(getApplicationContext().getPackageName());
                    intent.putExtra("orderId", object.getString("orderId"));
                    intent.putExtra("timeoutTime", object.getString("timeout"));
                    // secondOrder is normalised the same way as in the background branch: "1"
                    // stays "1", anything else becomes "0".
                    if(object.getString("secondOrder").equals("1")){
                        intent.putExtra("secondOrder", "1");
                    } else {
                        intent.putExtra("secondOrder", "0");
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    getApplicationContext().sendBroadcast(intent);
                }

            } else if (Integer.valueOf(object.getString("action")) == 2) {

                // Assigned before setupChannels, which registers the channel only when this field
                // is set.
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    setupChannels();
                }
                // A random id from 0 to 59999 keeps separate cancellations as separate
                // notifications; a repeated id replaces the earlier one.
                int notificationId = new Random().nextInt(60000);

                Uri defaultSoundUri= RingtoneManager. getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                // The id "123" matches the channel from setupChannels; below Android O the channel
                // id is ignored and the sound set here is used.
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "123")
                        .setSmallIcon(R.drawable.ic_launcher_background)
                                .setContentTitle(getResources().getString(R.string.app_name))
                                .setContentText(getResources().getString(R.string.order_cancelled_by_dispatcher))
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                        ;



                notificationManager.notify(notificationId, notificationBuilder.build());




                // Wake the device; the lock screen comes back when the wake lock ends
                KeyguardManager km = (KeyguardManager)getApplicationContext().getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock mylock = km.newKeyguardLock("MyKeyguardLock");
                mylock.disableKeyguard();
                // Unlike the order offer, the keyguard is re-enabled after a fixed 5000 ms,
                // matching the wake lock below.
                new Handler(Looper.getMainLooper()).postDelayed(mylock::reenableKeyguard, 5000);

                PowerManager pm = (PowerManager)getApplicationContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wl;
                wl= pm.newWakeLock(PowerManager.FULL_WAKE_LOCK|PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
                wl.acquire(5000);

                Intent intent = new Intent();
                intent.setAction("io.ralvobex.navcode.ordercancelled");
                intent.setPackage(getApplicationContext().getPackageName());
                getApplicationContext().sendBroadcast(intent);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Logged for every message, including actions other than 1 and 2, which otherwise do
        // nothing.
        System.out.println("RECEIVED PUSH : " + remoteMessage);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void setupChannels() {
        // The channel is named and identified by the same string "123".
        CharSequence adminChannelName = "123";
        String adminChannelDescription = "suhdude";

        // On Android O and later the channel's sound, played with alarm usage, is applied instead
        // of the builder's setSound.
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM).build();

        Uri defaultSoundUri= RingtoneManager. getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationChannel adminChannel;

        adminChannel = new NotificationChannel("123", adminChannelName, NotificationManager.IMPORTANCE_HIGH);


        adminChannel.setDescription(adminChannelDescription);
        adminChannel.enableLights(true);
        adminChannel.setLightColor(Color.RED);
        adminChannel.enableVibration(true);
        adminChannel.setSound(defaultSoundUri,attributes);
        if (notificationManager != null) {
            // Creating a channel whose id already exists leaves its importance and sound
            // unchanged, so later calls only refresh its name and description.
            notificationManager.createNotificationChannel(adminChannel);
        }

    }


}
