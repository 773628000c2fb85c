/*
 * Main screen with two actions. The start-order button opens EnterPhoneActivity. The reachedResto
 * button asks for confirmation, then posts an empty JSON body to REACHED_RESTO with the session
 * token. responseHandler reads errMsg, errFlag and errNum from the reply and calls
 * UtilityMethods.refreshToken when errNum is 1010. A broadcast receiver, registered only between
 * onResume and onPause, resends the reachedResto request whenever the refreshtoken action arrives.
 */
package io.ralvobex.navcode.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    SessionManager sessionMgr;
    IntentFilter filter;
    /**
     * Created once in onCreate and reused by every resume/pause cycle, so each register call has
     * exactly one matching unregister.
     */
    BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sessionMgr = new SessionManager(this);

        findViewById(R.id.start_order_btn).setOnClickListener(this::startOrder);
        findViewById(R.id.reached_resto_btn).setOnClickListener(this::reachedResto);

        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");

        // Filtered to a single action, so the equals check only matters if the filter gains more
        // actions later.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("io.ralvobex.navcode.refreshtoken")) {
                    reachedRestoReq();
                }
            }
        };

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The broadcastPermission argument limits senders to apps holding the app-defined
        // C2D_MESSAGE permission; the null handler delivers onReceive on the main thread.
        registerReceiver(broadcastReceiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here keeps the receiver off while the screen is hidden, so refresh
        // broadcasts sent then do not resend the request.
        unregisterReceiver(broadcastReceiver);
    }

    private void startOrder(View view){
        startActivity(new Intent(MainActivity.this, EnterPhoneActivity.class));
    }

    private void reachedResto(View view){
        // The request is sent only from the dialog's positive button, not directly from the click.
        MyAlertDialog.confirmAlert(MainActivity.this, getString(R.string.confirm),
                getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        reachedRestoReq();
                    }
                });
    }

    /**
     * The body is always empty; the server identifies the caller only by the session token.
     */
    private void reachedRestoReq() {
        JSONObject jsonObject = new JSONObject();

        MyProgressDialog.showProgressDialog(this, "Loading...");
        OkHttp3Connection.doOkHttp3Connection(
                Endpoints.REACHED_RESTO,
                sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST,
                jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
                        // Only the success path parses the reply; onError below just closes the
                        // dialog.
                        responseHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        try {
                            MyProgressDialog.dismissProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * getString and getInt throw JSONException when errMsg, errFlag or errNum is missing; that is
     * caught and printed, so nothing is shown to the user.
     */
    private void responseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            String errorMsg = jsnResponse.getString("errMsg");
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                System.out.println("Successfully updated at resto : " + errorMsg);

            } else if (errorFlag == 1) {
                // errNum is read as a string and parsed to int before the comparison; a 1010 reply
                // calls refreshToken with the same SessionManager this screen reads its token
                // from.
                if (Integer.parseInt(jsnResponse.getString("errNum")) == 1010) {
                    UtilityMethods.refreshToken(this, sessionMgr);
                }
                System.out.println("ERROR REACHING RESTO : " + errorMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
