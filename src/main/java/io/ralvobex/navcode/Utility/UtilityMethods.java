/*
 * Holds static helpers that ask the system about process importance and network state, plus one
 * that renews the session token over HTTP. refreshToken reads both tokens from the given
 * SessionManager and posts them through OkHttp3Connection. On success it stores the new token and
 * broadcasts; on failure it only prints the error.
 */
package io.ralvobex.navcode.Utility;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Helpers shared by the screens, the services and the push handler.
 */
public class UtilityMethods {

    /**
     * True unless this app's process is the one the user sees now.
     */
    public static boolean isApplicationSentToBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null. That case, like having no entry for this
        // package, falls through to true, so the app counts as being in the background.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return true;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager, no active network, or a network that is still connecting
        // all give false.
        NetworkInfo activeNetwork = cm == null ? null : cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Trades the stored refresh token for a new session token (errNum 1010 means the old one
     * expired), stores it, and broadcasts io.ralvobex.navcode.refreshtoken inside this app so the
     * screen that failed repeats its request.
     */
    public static void refreshToken(Context context, SessionManager sessionMgr) {
        JSONObject jsonObject = new JSONObject();
        try {
            // put only throws for a null key or a non-finite number, so this catch is not expected
            // to run.
            jsonObject.put("refreshtoken", sessionMgr.getRefreshToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback keeps the application context instead of the caller's, so a finished
        // activity is not held in memory until the reply comes.
        Context appContext = context.getApplicationContext();
        // The expired session token still goes in the authorization header.
        OkHttp3Connection.doOkHttp3Connection(Endpoints.REFRESH_TOKEN, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject jsnResponse = new JSONObject(result);
                            if (jsnResponse.getInt("errFlag") == 0) {
                                sessionMgr.setSessionToken(jsnResponse.getString("sessiontoken"));
                                Intent intent = new Intent("io.ralvobex.navcode.refreshtoken");
                                // setPackage keeps the broadcast to receivers in this app.
                                intent.setPackage(appContext.getPackageName());
                                appContext.sendBroadcast(intent);
                            } else {
                                // When errFlag is not 0, no token is stored and nothing is
                                // broadcast, so no screen retries.
                                System.out.println("ERROR REFRESHING TOKEN : " + jsnResponse.optString("errMsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(String error) {
                        System.out.println("ERROR REFRESHING TOKEN : " + error);
                    }
                });
    }
}
