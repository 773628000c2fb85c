/*
 * Listens on PubNub for messages whose numeric action is 1, which carry a client's new location
 * under "data". For such a message it logs the coordinates and broadcasts the raw data inside the
 * app package, but only while the app is in the foreground. It plays a sound whether or not the
 * app is in the foreground. A presence timeout triggers a reconnect when the network is up, and
 * status events are ignored.
 */
package io.ralvobex.navcode.Utility;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;

import com.google.gson.Gson;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import io.ralvobex.navcode.Models.ClientLocation;
import io.ralvobex.navcode.R;

public class ClientLocationPubNubSubscriber extends SubscribeCallback {
    private Context appContext;
    public ClientLocationPubNubSubscriber(Context ctx){
        appContext = ctx;
    }
    @Override
    public void status(PubNub pubnub, PNStatus status) {

    }

    @Override
    public void message(PubNub pubnub, PNMessageResult message) {
        System.out.println(message);
        System.out.println("ACTION : "+message.getMessage().getAsJsonObject().get("action"));
        // action must be a JSON number: toString on a quoted value keeps its quotes and then fails
        // to parse.
        if(Integer.valueOf(message.getMessage().getAsJsonObject().get("action").toString())==1){
            Gson gson = new Gson();
            // The parsed ClientLocation is used only for logging; the broadcast carries the data
            // object as a JSON string.
            ClientLocation clientUpdateLocation = gson.fromJson(String.valueOf(message.getMessage().getAsJsonObject().get("data").getAsJsonObject()), ClientLocation.class);

            Log.d("notificationValue", "Mypubnub  : " +message.getMessage());

            System.out.println("----ClientDidSetLocation----");
            System.out.println(clientUpdateLocation.getClientLat() +" "+clientUpdateLocation.getClientLng());
            System.out.println("----ClientDidSetLocation----");

            if (!UtilityMethods.isApplicationSentToBackground(appContext)) {
                Intent intent = new Intent();
                intent.setAction("io.ralvobex.navcode.clientupdatedlocation");
                intent.setPackage(appContext.getPackageName());
                intent.putExtra("pubnubmsg", String.valueOf(message.getMessage().getAsJsonObject().get("data").getAsJsonObject()));
                appContext.sendBroadcast(intent);
            }

            MediaPlayer mp = MediaPlayer.create(appContext, R.raw.definite);
            // Releasing on completion frees each player once its sound ends, since a new one is
            // created per message.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        }
    }

    @Override
    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
        Log.d("PUBNUBTIMEOUT","presence "  + presence.getEvent());

        if(presence.getEvent().equals("timeout")){
            if(UtilityMethods.isNetworkAvailable(appContext))
            {
                // reconnect is called on the client that delivered the event.
                pubnub.reconnect();
                Log.d("PUBNUBTIMEOUT","Network Available: ");

            }
            Log.d("PUBNUBTIMEOUT","Network NotAvailable:");
        }
    }
}
