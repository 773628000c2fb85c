/*
 * Holds the server endpoint URLs and PubNub channel names, and builds PubNub configurations from
 * the keys stored in the session. Every endpoint is the base URL plus a path, computed once when
 * the class is first loaded.
 */
package io.ralvobex.navcode.Utility;

import android.content.Context;

import com.pubnub.api.PNConfiguration;

public class Endpoints {

    public static final String APP_VERSION_NO="2.3";

    /**
     * The base comes from the navcode.api system property when set, otherwise from the default. It
     * must end with a slash because the paths start without one: a base "X/" gives LOGIN
     * "X/driver/login". The property must be set before the class loads, as the constants below
     * keep the value read at that time.
     */
    private static String PRODUCTION_URL = System.getProperty("navcode.api", "https://delivery.example/api/");


    public final static String START_DELIVERY = PRODUCTION_URL +"driver/startorder";
    public final static String REACHED_CLIENT = PRODUCTION_URL +"driver/reachedclient";
    public final static String REACHED_RESTO = PRODUCTION_URL +"driver/reachedrestaurant";
    public final static String REGISTRATION = PRODUCTION_URL +"driver/registration";
    public final static String LOGIN = PRODUCTION_URL +"driver/login";
    public final static String VALIDATE_OTP = PRODUCTION_URL +"driver/validateotp";
    public final static String DRIVER_STATUS = PRODUCTION_URL +"driver/driverstatus";
    public final static String REFRESH_TOKEN = PRODUCTION_URL +"driver/refreshtoken";
    public final static String GET_DRIVER_STATUS = PRODUCTION_URL +"driver/status";
    public final static String CHANGE_DRIVER_STATUS = PRODUCTION_URL +"driver/changestatus";
    public final static String UPDATE_ORDER_STATUS = PRODUCTION_URL +"driver/updateorderstatus";
    public final static String CHECKIN = PRODUCTION_URL +"driver/checkin";
    public final static String GPS_STATUS = PRODUCTION_URL +"driver/gpsstatus";
    public final static String GET_ORDER_DETAILS = PRODUCTION_URL +"driver/orderdetails";
    public final static String GET_DOUBLE_ORDER_DETAILS = PRODUCTION_URL +"driver/doubleorderdetails";
    public final static String ACCEPT_ORDER = PRODUCTION_URL +"driver/acceptorder";
    public final static String REJECT_ORDER = PRODUCTION_URL +"driver/rejectorder";
    public final static String GET_ORDER_LOCATION = PRODUCTION_URL +"driver/getorderlocation";
    public final static String REFRESH_FCM_TOKEN=PRODUCTION_URL+"driver/refreshfcmtoken";
    public final static String INFORM_APP_VERSION=PRODUCTION_URL+"driver/appversion";

    /**
     * These are not final, so other code can reassign them at run time.
     */
    public static String PUBNUB_CHANNEL_NAME_LIVETRACKING="navcodelivetrack";
    public static String PUBNUB_CHANNEL_NAME_DISPATCHER="dispatcher";

    public static PNConfiguration getPubnubConfig(Context context){

        SessionManager sessionManager=new SessionManager(context);
        // A new configuration is built on each call, so keys changed in the session apply to the
        // next one.
        PNConfiguration pnConfiguration = new PNConfiguration();
        pnConfiguration.setSubscribeKey(sessionManager.getPubnubSubscribeKey());
        pnConfiguration.setPublishKey(sessionManager.getPubnubPublishKey());
        // When the navcode.pubnub.origin property is set, PubNub traffic goes to that host without
        // TLS.
        if (System.getProperty("navcode.pubnub.origin") != null) {
            pnConfiguration.setOrigin(System.getProperty("navcode.pubnub.origin")).setSecure(false);
        }


        return pnConfiguration;
    }

}
