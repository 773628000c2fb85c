/*
 * Shows two orders fetched together and lets the driver start delivery on either one. onCreate
 * wires both start buttons, binds two sets of five text views, builds a broadcast receiver and
 * requests the pair; responseHandlerOrderDetails fills orderDetails and orderDetails2 and the text
 * views from that response. A start button asks for confirmation, posts a status update for that
 * order's mongo id and saves the serialized order in the session; a success response opens
 * OrderStartedActivity and closes this screen. The receiver, registered only while resumed,
 * refetches after a token-refresh broadcast and blocks the screen with an alert when the order is
 * cancelled. Error number 1010 from either request starts a token refresh.
 */
package io.ralvobex.navcode.Activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

public class DoubleOrderActivity extends AppCompatActivity {

    SessionManager sessionMgr;

    /**
     * Both stay null until an order-details response parses. The start handlers check them, so
     * confirming before the data arrives does nothing.
     */
    OrderDetails orderDetails = null;
    OrderDetails orderDetails2 = null;


    /**
     * Sent as "status" and "app_status" in every update body built by startDelivery; both are 2.
     */
    private static final int STATUS = 2;
    private static final int APP_STATUS = 2;


    private TextView orderIdTxt;
    private TextView clientNameTxt;
    private TextView orderAmountTxt;
    private TextView deliveryFeeTxt;
    private TextView totalAmountTxt;

    private TextView orderIdTxt2;
    private TextView clientNameTxt2;
    private TextView orderAmountTxt2;
    private TextView deliveryFeeTxt2;
    private TextView totalAmountTxt2;

    /**
     * Built once in onCreate and registered only between onResume and onPause, so broadcasts sent
     * while the screen is paused are not delivered here.
     */
    IntentFilter filter;
    BroadcastReceiver receiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_order);


        sessionMgr = new SessionManager(this);

        // The two handlers differ only in which order they send and save: the first button uses
        // orderDetails, the second orderDetails2.
        findViewById(R.id.start_delivery_btn).setOnClickListener(this::startDeliveryReq);

        findViewById(R.id.start_delivery_btn_2).setOnClickListener(this::startDeliveryReq2);


        orderIdTxt = findViewById(R.id.order_id_txt);
        clientNameTxt = findViewById(R.id.client_name_txt);
        orderAmountTxt = findViewById(R.id.order_amount_txt);
        deliveryFeeTxt = findViewById(R.id.delivery_fee_txt);
        totalAmountTxt = findViewById(R.id.total_amount_txt);

        orderIdTxt2 = findViewById(R.id.order_id_txt_2);
        clientNameTxt2 = findViewById(R.id.client_name_txt_2);
        orderAmountTxt2 = findViewById(R.id.order_amount_txt_2);
        deliveryFeeTxt2 = findViewById(R.id.delivery_fee_txt_2);
        totalAmountTxt2 = findViewById(R.id.total_amount_txt_2);



        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");
        filter.addAction("io.ralvobex.navcode.ordercancelled");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A refreshtoken broadcast reruns the details request, which reads the session
                // token as it stands at that moment.
                if (intent.getAction().equals("io.ralvobex.navcode.refreshtoken")) {
                    getOrderDetails();
                } else if (intent.getAction().equals("io.ralvobex.navcode.ordercancelled")) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                            DoubleOrderActivity.this);
                    alertDialogBuilder.setTitle(getResources().getString(R.string.alert));
                    alertDialogBuilder.setMessage(getString(R.string.order_cancelled_by_dispatcher));
                    alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    startActivity(new Intent(DoubleOrderActivity.this, BaseActivity.class));
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // With cancelling turned off, the OK button is the only way out. It starts
                    // BaseActivity but does not finish this activity.
                    alertDialog.setCancelable(false);
                    alertDialog.show();
                }
            }
        };
        // The first fetch is sent before onResume registers the receiver.
        getOrderDetails();
    }

    private void startDeliveryReq(View v) {
        MyAlertDialog.confirmAlert(DoubleOrderActivity.this, getString(R.string.confirm),
                getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (orderDetails != null) {
                            startDelivery(orderDetails.getOrder_id_mongo());
                            dialogInterface.dismiss();
                            // The session is written straight after the request is queued, before
                            // its response arrives, whether or not the update later succeeds.
                            sessionMgr.setOrderDetails(orderDetails.serialize());
                        }

                    }
                });
    }

    private void startDeliveryReq2(View v) {
        MyAlertDialog.confirmAlert(DoubleOrderActivity.this, getString(R.string.confirm),
                getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (orderDetails2 != null) {
                            startDelivery(orderDetails2.getOrder_id_mongo());
                            dialogInterface.dismiss();
                            sessionMgr.setOrderDetails(orderDetails2.serialize());
                        }

                    }
                });
    }

    /**
     * Builds the update body for one order. A JSONException from put is only printed, and the
     * request is still sent with whatever fields were added.
     */
    private void startDelivery(String orderId) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("order_id", orderId);
            jsonObject.put("status", STATUS);
            jsonObject.put("app_status", APP_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyProgressDialog.showProgressDialog(DoubleOrderActivity.this, getString(R.string.loading));

        OkHttp3Connection.doOkHttp3Connection(Endpoints.UPDATE_ORDER_STATUS, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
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

    /**
     * errFlag 0 opens OrderStartedActivity and finishes this screen. errFlag 1 reads errMsg and
     * errNum, where errNum arrives as a string and is parsed to int. Any other errFlag value does
     * nothing.
     */
    private void responseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");


            if (errorFlag == 0) {

                startActivity(new Intent(this, OrderStartedActivity.class));
                finish();

            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));

                // Only 1010 triggers a token refresh. Other errors are just printed, and the
                // driver stays on this screen.
                if (errorNo == 1010)
                    UtilityMethods.refreshToken(DoubleOrderActivity.this, sessionMgr);

                System.out.println("ERROR STARTED DELIVERY : " + errorMsg);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Sends a GET with an empty JSON body. The session token alone decides which pair of orders
     * comes back.
     */
    private void getOrderDetails() {
        JSONObject jsonObject = new JSONObject();
        MyProgressDialog.showProgressDialog(DoubleOrderActivity.this, getString(R.string.loading));

        OkHttp3Connection.doOkHttp3Connection(Endpoints.GET_DOUBLE_ORDER_DETAILS, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
                        responseHandlerOrderDetails(result);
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

    private void responseHandlerOrderDetails(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0) {
                // Both keys must be present, and each must hold a JSON object. Otherwise a
                // JSONException lands in the catch below, and the fields and text views keep their
                // previous values.
                if (jsnResponse.get("orderDetails") != null && jsnResponse.get("orderDetails2") != null) {
                    Gson gson = new Gson();
                    orderDetails = gson.fromJson(jsnResponse.getJSONObject("orderDetails").toString(),
                            OrderDetails.class);
                    orderDetails2 = gson.fromJson(jsnResponse.getJSONObject("orderDetails2").toString(),
                            OrderDetails.class);

                    // The first set of views shows orderDetails and the second set, with the _2
                    // ids, shows orderDetails2.
                    orderIdTxt.setText(orderDetails.getOrder_id());
                    clientNameTxt.setText(orderDetails.getClient_name());
                    orderAmountTxt.setText(orderDetails.getOrder_amount());
                    deliveryFeeTxt.setText(orderDetails.getDelivery_fee());
                    totalAmountTxt.setText(orderDetails.getTotal_amount());

                    orderIdTxt2.setText(orderDetails2.getOrder_id());
                    clientNameTxt2.setText(orderDetails2.getClient_name());
                    orderAmountTxt2.setText(orderDetails2.getOrder_amount());
                    deliveryFeeTxt2.setText(orderDetails2.getDelivery_fee());
                    totalAmountTxt2.setText(orderDetails2.getTotal_amount());


                    System.out.println(orderDetails2);
                }

            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));

                // The same error handling as responseHandler: 1010 refreshes the token, and other
                // errors are only printed.
                if (errorNo == 1010)
                    UtilityMethods.refreshToken(DoubleOrderActivity.this, sessionMgr);

                System.out.println("ERROR Getting Order Details : " + errorMsg);
            }

        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers with the C2D_MESSAGE permission, so only senders that hold it can deliver the
        // two actions to this receiver.
        if (receiver != null && filter != null) {
            registerReceiver(receiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
