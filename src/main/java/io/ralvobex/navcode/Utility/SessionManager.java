/*
 * Stores the driver's login, PubNub settings, channel names, location intervals and current-order
 * fields as string or boolean entries in one private preferences file. Each setter makes its own
 * edit with apply(), so later reads in this process see the value at once while the disk write
 * happens in the background. Setters called one after another are separate edits, not one atomic
 * update. The tests open the same file by name to check what the screens stored.
 */
package io.ralvobex.navcode.Utility;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import io.ralvobex.navcode.Models.ClientLocation;

/**
 * The driver's session, kept in the app's SharedPreferences. Getters return "" or false when a
 * value was never stored.
 */
public class SessionManager {

    /**
     * Changing this name loses every stored session and breaks the tests, which open the file by
     * the same name.
     */
    private static final String PREF_NAME = "navcode_session";

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        // Every instance, whatever context it is built on, points at the same file, and
        // MODE_PRIVATE keeps that file to this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // An unset key yields "" rather than null, so callers test it with isEmpty().
        return pref.getString(key, "");
    }

    private void set(String key, String value) {
        // apply() updates the in-memory copy at once and writes to disk asynchronously, so the
        // write may not reach disk if the process dies right after.
        pref.edit().putString(key, value).apply();
    }

    private void set(String key, boolean value) {
        pref.edit().putBoolean(key, value).apply();
    }

    public String getSessionToken() { return get("sessionToken"); }
    public void setSessionToken(String sessionToken) { set("sessionToken", sessionToken); }

    public String getRefreshToken() { return get("refreshToken"); }
    public void setRefreshToken(String refreshToken) { set("refreshToken", refreshToken); }

    public String getDriverId() { return get("driverId"); }
    public void setDriverId(String driverId) { set("driverId", driverId); }

    public void setDriverName(String driverName) { set("driverName", driverName); }

    public void setDriverPhoneNo(String driverPhoneNo) { set("driverPhoneNo", driverPhoneNo); }

    public void setIsUserLogged(boolean isUserLogged) { set("isUserLogged", isUserLogged); }

    public String getPubnubPublishKey() { return get("pubnubPublishKey"); }
    public void setPubnubPublishKey(String pubnubPublishKey) { set("pubnubPublishKey", pubnubPublishKey); }

    public String getPubnubSubscribeKey() { return get("pubnubSubscribeKey"); }
    public void setPubnubSubscribeKey(String pubnubSubscribeKey) { set("pubnubSubscribeKey", pubnubSubscribeKey); }

    public String getPresenceChannel() { return get("presenceChannel"); }
    public void setPresenceChannel(String presenceChannel) { set("presenceChannel", presenceChannel); }

    public String getListenerChannel() { return get("listenerChannel"); }

    public void setServerChannel(String serverChannel) { set("serverChannel", serverChannel); }

    public void setChatChannel(String chatChannel) { set("chatChannel", chatChannel); }

    /** Seconds between location fixes, as the login reply's timer gives it. */
    public String getLocationUpdateTime() { return get("locationUpdateTime"); }
    public void setLocationUpdateTime(String locationUpdateTime) { set("locationUpdateTime", locationUpdateTime); }

    /** Seconds between location fixes, as the app-version reply gives it. */
    public String getLocationRefreshInterval() { return get("locationRefreshInterval"); }
    public void setLocationRefreshInterval(String locationRefreshInterval) { set("locationRefreshInterval", locationRefreshInterval); }

    /**
     * This one defaults to false when it was never set.
     */
    public boolean getIsPubnubSubscribed() { return pref.getBoolean("isPubnubSubscribed", false); }
    public void setIsPubnubSubscribed(boolean isPubnubSubscribed) { set("isPubnubSubscribed", isPubnubSubscribed); }

    public String getServiceInstance() { return get("serviceInstance"); }
    public void setServiceInstance(String serviceInstance) { set("serviceInstance", serviceInstance); }

    /** The current order as OrderDetails.serialize() wrote it, or "" when there is none. */
    public String getOrderDetails() { return get("orderDetails"); }
    public void setOrderDetails(String orderDetails) { set("orderDetails", orderDetails); }

    public void setOrderId(String orderId) { set("orderId", orderId); }

    public void setNavcodeOrderId(String navcodeOrderId) { set("navcodeOrderId", navcodeOrderId); }

    public void setHasOrderId(boolean hasOrderId) { set("hasOrderId", hasOrderId); }

    public void setHasNavcodeOrderId(boolean hasNavcodeOrderId) { set("hasNavcodeOrderId", hasNavcodeOrderId); }

    public void setClientPhoneNumber(String clientPhoneNumber) { set("clientPhoneNumber", clientPhoneNumber); }

    /**
     * The location is stored as Gson JSON; a null location is written as the text null.
     */
    public void setClientLocation(ClientLocation clientLocation) { set("clientLocation", new Gson().toJson(clientLocation)); }

    public void setHasClientLocation(boolean hasClientLocation) { set("hasClientLocation", hasClientLocation); }

    public void setIsInBackground(boolean isInBackground) { set("isInBackground", isInBackground); }
}
