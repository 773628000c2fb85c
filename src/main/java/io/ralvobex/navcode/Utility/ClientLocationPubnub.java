/*
 * Owns one shared PubNub client for the driver app, along with the subscriptions for the current
 * order channel and the live tracking channel. getInstance builds the singleton, whose constructor
 * loads the configuration with the session's keys and driver id and creates the client. subscribe
 * joins the order channel with a ClientLocationPubNubSubscriber, subcribeDriverChannel joins the
 * tracking channel with presence and its own broadcasting listener, and publishOnPubnub sends maps
 * asynchronously. stopPubnub unsubscribes and clears all static state, so the next getInstance
 * starts over with fresh settings.
 */
package io.ralvobex.navcode.Utility;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pubnub.api.PNConfiguration;
import com.pubnub.api.PubNub;
import com.pubnub.api.callbacks.PNCallback;
import com.pubnub.api.callbacks.SubscribeCallback;
import com.pubnub.api.models.consumer.PNPublishResult;
import com.pubnub.api.models.consumer.PNStatus;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;
import com.pubnub.api.models.consumer.pubsub.PNPresenceEventResult;

import io.ralvobex.navcode.Models.OrderDetails;
import io.ralvobex.navcode.Models.NewOrderPubNub;
import io.ralvobex.navcode.R;

import java.util.Arrays;
import java.util.HashMap;

public class ClientLocationPubnub {

    private static final String TAG = "MyPubnubMessage";
    private static PubNub pubnub; // pubnub instance
    private static  PNConfiguration pnConfiguration;
    private SessionManager sessionMgr;
    private static ClientLocationPubnub myPubnub;
    /**
     * Stored only on the first getInstance, after the constructor runs, so constructor code must
     * use its own context argument.
     */
    private static Context appContext;

    private SubscribeCallback subscribeCallback;


    public static ClientLocationPubnub getInstance(Context context) {
        if (myPubnub == null) {
            myPubnub = new ClientLocationPubnub(context);

            appContext=context.getApplicationContext();
        }
        return myPubnub;
    }

    private ClientLocationPubnub(Context context){
        sessionMgr=new SessionManager(context);
        subscribeCallback=new ClientLocationPubNubSubscriber(context);
        initPubNub(context);
    }



    /**
     * To initialize pubnub
     */
    public void initPubNub(Context context) {

        pnConfiguration = getPubnubConfiguration(context);
        // When a client already exists, getPubnubInstance returns it and the configuration just
        // built is not applied to it.
        pubnub=getPubnubInstance(context);
    }


    /**
     * To make configuration object required for pubnub
     * @return PNConfiguration object
     */
    private PNConfiguration getPubnubConfiguration(Context context) {
        PNConfiguration pnConfig=Endpoints.getPubnubConfig(context);

        // The driver id becomes the PubNub uuid, which presence events report for this client.
        pnConfig.setUuid(sessionMgr.getDriverId());

        return pnConfig;
    }


    /**
     * @return synchronized pubnub instance
     */
    public synchronized  PubNub getPubnubInstance(Context context) {
        if (pubnub == null) {
            if (pnConfiguration == null) {
                pnConfiguration = getPubnubConfiguration(context);
            }

            pubnub = new PubNub(pnConfiguration);
        }

        return pubnub;
    }


    /**
     * To subscribe to the channel of the current order
     * */
    public void subscribe() {
        try {
            String orderId="";
            // With no stored order details the id stays empty and the channel becomes
            // "navcode_order_"; an id of 42 gives "navcode_order_42".
            if(!sessionMgr.getOrderDetails().isEmpty()){
                OrderDetails orderDetails = new Gson().fromJson(sessionMgr.getOrderDetails(), OrderDetails.class);
                orderId=orderDetails.getOrder_id();
            }

            System.out.println("---subscribe----");
            System.out.println(String.format("navcode_order_%s",orderId));
            System.out.println("---subscribe----");
            pubnub.subscribe().channels(Arrays.asList(String.format("navcode_order_%s",orderId))).execute();
            pubnub.addListener(subscribeCallback);
            // Lets stopPubnub remove the listener, so an ended order's channel feeds no later order.
            sessionMgr.setIsPubnubSubscribed(true);
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("---subscribe----");
            System.out.println(e.getMessage());
            System.out.println("---subscribe----");
            // Errors are shown to the user as a toast using the application context.
            Toast.makeText(appContext, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    public void subcribeDriverChannel(){

        // Does nothing until the client exists, that is, until getInstance or initPubNub has run.
        if (pubnub!= null) {
            try {
                // withPresence makes presence events, such as timeout, reach the listener below.
                pubnub.subscribe().withPresence().channels(Arrays.asList(appContext.getString(R.string.pubnub_livetracking_channel))).execute();
                pubnub.addListener(new SubscribeCallback() {
                    @Override
                    public void status(PubNub pubnub, PNStatus status) {

                    }

                    @Override
                    public void message(PubNub pubnub, PNMessageResult message) {
                        // PubNub listeners are client-wide, so this one also sees order-channel
                        // messages; ClientLocationPubNubSubscriber forwards those. It forwards each
                        // raw message of its own channel unchanged.
                        if (!appContext.getString(R.string.pubnub_livetracking_channel).equals(message.getChannel())) {
                            return;
                        }
                        Gson gson = new Gson();
                        NewOrderPubNub message1 = gson.fromJson(String.valueOf(message.getMessage()), NewOrderPubNub.class);

                        Intent intent = new Intent();
                        intent.setAction("io.ralvobex.navcode.clientupdatedlocation");
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("pubnubmsg", String.valueOf(message.getMessage()));
                        appContext.sendBroadcast(intent);
                    }

                    @Override
                    public void presence(PubNub pubnub, PNPresenceEventResult presence) {
                        // A timeout event leads to a reconnect only when the network is available.
                        if(presence.getEvent().equals("timeout")){
                            if(UtilityMethods.isNetworkAvailable(appContext))
                            {
                                pubnub.reconnect();
                                Log.d("PUBNUBTIMEOUT","Network Available: ");
                            }
                            Log.d("PUBNUBTIMEOUT","Network NotAvailable:");
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    public void unsubcribeDriverChannel(){
        if (pubnub!= null) {
            // Only the subscription ends; the listener added by subcribeDriverChannel stays on the
            // client and keeps filtering by channel name.
            pubnub.unsubscribe().channels(Arrays.asList(appContext.getString(R.string.pubnub_livetracking_channel))).execute();
        }
    }

    /**
     * The map is handed to PubNub, which serialises it; the callback only logs the outcome.
     */
    public void publishOnPubnub(String channelName, HashMap message ){
        if (pubnub!= null) {
            Log.d("MyPubnub", "publishOnPubnub: "+message);
            pubnub.publish().channel(channelName).message(message).async(new PNCallback<PNPublishResult>() {
                @Override
                public void onResponse(PNPublishResult result, PNStatus status) {

                    if(!status.isError()){
                        Log.i("MyPubnub", "publishOnPubnub channelName: "+channelName+"  result: "+result.getTimetoken()+ "  status: "+status +"  message: "+message.toString());
                    }
                    else{
                        Log.i("MyPubnub", "publishOnPubnub error: "+result +"  status: "+status +"  message: "+message.toString());
                    }
                    // result can be null when publishing fails, so its timetoken is read only
                    // after this check.
                    if(result != null){
                        Log.i("MyPubnub", "publishOnPubnub timeToken: "+result.getTimetoken());
                    }
                }
            });


        }
    }


    /**
     * To unsubscribe to myPresence channel and listener channel
     * */
    public void unsubscribePubnub() {
        Log.i("MyPubnubTest MyPubnub", "unsubscribePubnub() "+sessionMgr.getIsPubnubSubscribed());
        // The flag set by subscribe gates the removal, so a call without a prior subscribe does
        // nothing, and repeated calls do nothing after the first.
        if (sessionMgr.getIsPubnubSubscribed()) {
            try {
                pubnub.removeListener(subscribeCallback);
                // The channels unsubscribed here are the presence and listener channel names that
                // the session holds.
                pubnub.unsubscribe()
                        .channels(Arrays.asList(sessionMgr.getPresenceChannel(), sessionMgr.getListenerChannel()))
                        .execute();
                sessionMgr.setIsPubnubSubscribed(false);
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }



    /**
     * To make the pubnub data (pnConfiguration, pubnub) null and to make current instance null
     */
    public void stopPubnub() {
        // Runs first, while the client still exists; if pubnub were already null the removal would
        // throw, be caught, and leave the subscribed flag set.
        unsubscribePubnub();
        pnConfiguration = null;
        pubnub = null;
        // Clearing the singleton too makes the next getInstance read the keys and driver id again.
        myPubnub=null;
    }

}
