/*
 * Shows the stored order's id, client name and amounts, and lets the driver call the client or end
 * the order after confirming. Ending posts a status update; on success it clears the stored order
 * and opens BaseActivity, and on errNum 1010 it refreshes the token, whose broadcast re-sends the
 * same request. Other errors are shown in an alert. A cancellation broadcast shows a dialog that
 * only closes the screen. The receiver listens only while the activity is resumed.
 */
package io.ralvobex.navcode.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import io.ralvobex.navcode.Models.OrderDetails;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class ReachedClientActivity extends AppCompatActivity {
    private BroadcastReceiver receiver;
    private IntentFilter filter;
    private SessionManager sessionMgr;
    /**
     * Sent as "status" and "app_status"; the pair differs from the one OrderStartedActivity sends
     * for the earlier step.
     */
    private static final int STATUS = 3;
    private static final int APP_STATUS = 4;
    private TextView orderIdTxt, clientNameTxt, orderAmountTxt, deliveryFeeTxt,
            totalAmountTxt;
    private String clientPhone = "";
    /**
     * Null when no order is stored, in which case the text views keep their layout contents and
     * clientPhone stays empty.
     */
    OrderDetails orderDetails;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reached_client);

        sessionMgr = new SessionManager(ReachedClientActivity.this);

        findViewById(R.id.end_order_btn).setOnClickListener(this::reachedClientReqFunc);
        findViewById(R.id.call_client_btn).setOnClickListener(this::callClient);

        orderIdTxt = findViewById(R.id.order_id_txt);
        clientNameTxt = findViewById(R.id.client_name_txt);
        orderAmountTxt = findViewById(R.id.order_amount_txt);
        deliveryFeeTxt = findViewById(R.id.delivery_fee_txt);
        totalAmountTxt = findViewById(R.id.total_amount_txt);

        // An empty string in the session means no order; responseHandler writes exactly that after
        // the order ends.
        if (!sessionMgr.getOrderDetails().isEmpty()) {
            Gson gson = new Gson();
            orderDetails =
                    gson.fromJson(sessionMgr.getOrderDetails(), OrderDetails.class);
            orderIdTxt.setText(orderDetails.getOrder_id());
            clientNameTxt.setText(orderDetails.getClient_name());
            orderAmountTxt.setText(orderDetails.getOrder_amount());
            deliveryFeeTxt.setText(orderDetails.getDelivery_fee());
            totalAmountTxt.setText(orderDetails.getTotal_amount());

            clientPhone = orderDetails.getClient_phone();
        }
        // Only token refresh and cancellation are handled here; client location broadcasts are
        // not.
        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");
        filter.addAction("io.ralvobex.navcode.ordercancelled");

        receiver =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The end-order update is the only request this screen sends, so a token
                        // refresh always repeats it.
                        if (intent.getAction().equals("io.ralvobex.navcode.refreshtoken")) {
                            reachedClientReq();
                        } else if (intent.getAction().equals("io.ralvobex.navcode.ordercancelled")) {
                            AlertDialog.Builder alertDialogBuilder =
                                    new AlertDialog.Builder(ReachedClientActivity.this);
                            alertDialogBuilder.setTitle(getResources().getString(R.string.alert));
                            alertDialogBuilder.setMessage(getString(R.string.order_cancelled_by_dispatcher));
                            alertDialogBuilder.setPositiveButton(
                                    getResources().getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setCancelable(false);
                            alertDialog.show();
                        }
                    }
                };
    }

    private void callClient(View view) {
        if (!clientPhone.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clientPhone));
            // Without CALL_PHONE permission this tap only asks for it, with request code 1000, and
            // places no call.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                startActivity(intent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1000);
            }
        }
    }

    /**
     * The end-order request goes out only after the user confirms in the dialog.
     */
    private void reachedClientReqFunc(View view) {
        MyAlertDialog.confirmAlert(
                this,
                getString(R.string.confirm),
                getString(R.string.are_you_sure),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reachedClientReq();
                    }
                });
    }

    private void reachedClientReq() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body becomes {"status":3,"app_status":4}.
            jsonObject.put("status", STATUS);
            jsonObject.put("app_status", APP_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The dialog is dismissed in both callbacks, on success before the response is parsed.
        MyProgressDialog.showProgressDialog(this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(
                Endpoints.UPDATE_ORDER_STATUS,
                sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST,
                jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(final String result) {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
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

    private void responseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);

            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0) {
                // Clearing the stored order makes later screens that test for an empty string
                // treat the driver as having no order.
                sessionMgr.setOrderDetails("");

                // Finishing removes this screen so back does not return to a completed order.
                startActivity(new Intent(ReachedClientActivity.this, BaseActivity.class));
                finish();
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                // errNum 1010 starts a token refresh, and its broadcast triggers the retry; any
                // other error is shown to the user.
                if (Integer.parseInt(jsnResponse.getString("errNum")) == 1010) {
                    UtilityMethods.refreshToken(this, sessionMgr);
                } else {
                    MyAlertDialog.simpleAlert(this, getString(R.string.alert), errorMsg);
                }
                System.out.println("ERROR END ORDER: " + errorMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // From Android 13 the receiver is not exported, so only this app's broadcasts reach it;
        // earlier, senders must hold the app's C2D_MESSAGE permission.
        if (receiver != null && filter != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume, so broadcasts while paused are not handled.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
