/*
 * Reacts to a refreshed Firebase registration token by posting it to the server's FCM-token
 * endpoint. onTokenRefresh reads the new token, builds the SessionManager and then calls
 * sendRefreshedTokenToServer. That method wraps the token in a JSON body and sends it with the
 * session token through OkHttp3Connection. The callback routes a reply to responseHandler, which
 * reads errFlag and prints the outcome, while a transport error only dismisses any shared progress
 * dialog.
 */
package io.ralvobex.navcode.PushNotification;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "MyFirebaseIIDService";
    private SessionManager sessionMgr;

    @Override
    public void onTokenRefresh() {

        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        //Log the token
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Must be set before the send below, which reads the session token from it.
        sessionMgr=new SessionManager(this);
        //Call method to send token to your app server:
        sendRefreshedTokenToServer(refreshedToken);

    }

    private void sendRefreshedTokenToServer(String refreshedToken) {

        JSONObject jsnRequest = new JSONObject();
        try {
            // If put fails, the exception is only printed and the request still goes out with the
            // empty JSON body.
            jsnRequest.put("refreshed_token", refreshedToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        OkHttp3Connection.doOkHttp3Connection(Endpoints.REFRESH_FCM_TOKEN, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsnRequest, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                responseHandler(result);
            }

            @Override
            public void onError(String error) {
                try {
                    MyProgressDialog.dismissProgressDialog();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

    }

    private void responseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            //0: SUCCESS , 1:FAILURE
            int errorFlag=jsnResponse.getInt("errFlag");
            // errFlag values other than 0 and 1 print nothing; a missing errFlag or errMsg, or a
            // reply that is not JSON, ends at the catch below.
            if(errorFlag==0){
                System.out.println("SUCCESSFULLY REFRESHED TOKEN");
            }else if(errorFlag==1){
                String errorMsg=jsnResponse.getString("errMsg");
                System.out.println("ERROR UPDATING REFRESH TOKEN: "+errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
