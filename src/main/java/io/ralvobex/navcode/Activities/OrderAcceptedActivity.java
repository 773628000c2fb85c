/*
 * Shows an order that has just been accepted, lets the user start its delivery, and reacts to
 * order broadcasts while it is in the foreground. onCreate binds the views, shows an OrderPopUp if
 * it was launched for a new order, builds the broadcast receiver and then loads the order details.
 * getOrderDetails and startDelivery each send a request with the session token, show a progress
 * dialog that both callbacks dismiss, and pass the reply to a handler that reads errFlag. The
 * receiver is registered in onResume and unregistered in onPause, so broadcasts that arrive while
 * the screen is paused are not handled.
 */
package io.ralvobex.navcode.Activities;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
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

public class OrderAcceptedActivity extends AppCompatActivity {

    SessionManager sessionMgr;
    private TextView orderIdTxt;
    /**
     * Both are sent unchanged in the startDelivery request body as "status" and "app_status", each
     * with the value 2.
     */
    private static final int STATUS = 2;
    private static final int APP_STATUS = 2;
    private TextView clientNameTxt;
    private TextView orderAmountTxt;
    private TextView deliveryFeeTxt;
    private TextView totalAmountTxt;
    private TextView pickUpBranchTxt;
    /**
     * Built once in onCreate and reused on every onResume and onPause, so registering never
     * creates a second receiver.
     */
    BroadcastReceiver receiver;
    IntentFilter filter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_accepted);

        sessionMgr = new SessionManager(this);

        // The button only opens a confirmation dialog, and the request is sent only after the user
        // confirms.
        findViewById(R.id.start_delivery_btn).setOnClickListener(this::startDeliveryReq);

        orderIdTxt = findViewById(R.id.order_id_txt);
        clientNameTxt = findViewById(R.id.client_name_txt);
        orderAmountTxt = findViewById(R.id.order_amount_txt);
        deliveryFeeTxt = findViewById(R.id.delivery_fee_txt);
        totalAmountTxt = findViewById(R.id.total_amount_txt);
        pickUpBranchTxt = findViewById(R.id.pick_up_branch_txt);

        // Only runs before Lollipop: it lifts the keyguard if it is up, then sets window flags so
        // the screen turns on, shows over the lock screen and stays on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            KeyguardManager kgm = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isKeyguardUp = kgm.inKeyguardRestrictedInputMode();
            KeyguardManager.KeyguardLock kgl = kgm.newKeyguardLock("UNLOCK");
            if (isKeyguardUp) {
                kgl.disableKeyguard();
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // A pop-up is shown only when all three extras exist, so a plain launch goes straight to
        // loading the details.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderId") && getIntent().getExtras().containsKey("timeoutTime") && getIntent().getExtras().containsKey("secondOrder")) {
            boolean isSecondOrder = false;
            // Only the exact string "1" marks a second order, and any other value leaves
            // isSecondOrder false.
            if (getIntent().getExtras().getString("secondOrder").equals("1")) {
                isSecondOrder = true;
            }
            // timeoutTime arrives as a string and is parsed to an int, which OrderPopUp uses as
            // its countdown length in milliseconds.
            OrderPopUp newOrderPopUp = new OrderPopUp(OrderAcceptedActivity.this, getIntent().getExtras().getString("orderId"), Integer.valueOf(getIntent().getExtras().getString("timeoutTime")), isSecondOrder);
            newOrderPopUp.setCanceledOnTouchOutside(false);
            newOrderPopUp.show();
        }

        // The three actions all share the app package as their prefix, and onReceive compares the
        // full action strings in the same order.
        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode" + ".refreshtoken");
        filter.addAction("io.ralvobex.navcode" + ".ordercancelled");
        filter.addAction("io.ralvobex.navcode" + ".neworder");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Reloads the order details, which also refills the text views and the copy stored
                // in the session.
                if (intent.getAction().equals("io.ralvobex.navcode" + ".refreshtoken")) {
                    getOrderDetails();
                } else if (intent.getAction().equals("io.ralvobex.navcode" + ".ordercancelled")) {
                    // The dialog cannot be cancelled, so the OK button is the only way to close
                    // it, and pressing it finishes this activity.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderAcceptedActivity.this);
                    alertDialogBuilder.setTitle(OrderAcceptedActivity.this.getResources().getString(R.string.alert));
                    alertDialogBuilder.setMessage(OrderAcceptedActivity.this.getString(R.string.order_cancelled_by_dispatcher));
                    alertDialogBuilder.setPositiveButton(OrderAcceptedActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.setCancelable(false);
                    alertDialog.show();

                } else if (intent.getAction().equals("io.ralvobex.navcode" + ".neworder")) {
                    // Uses the same three extras and the same "1" rule as the launch intent, so a
                    // new order can pop up while this screen is open.
                    if (intent.getExtras() != null && intent.getExtras().get("orderId") != null && intent.getExtras().get("timeoutTime") != null && intent.getExtras().get("secondOrder") != null) {
                        boolean isSecondOrder = false;
                        if (intent.getExtras().get("secondOrder").equals("1")) {
                            isSecondOrder = true;
                        }
                        OrderPopUp newOrderPopUp = new OrderPopUp(OrderAcceptedActivity.this, intent.getExtras().getString("orderId"), Integer.valueOf(intent.getExtras().getString("timeoutTime")), isSecondOrder);
                        newOrderPopUp.setCanceledOnTouchOutside(false);
                        newOrderPopUp.show();
                    }
                }
            }
        };

        // Runs on every onCreate, including launches that also show a new-order pop-up.
        getOrderDetails();
    }

    /**
     * Click handler for the start button, passed as a method reference.
     */
    private void startDeliveryReq(View view) {
        MyAlertDialog.confirmAlert(OrderAcceptedActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        startDelivery();
                        dialogInterface.dismiss();
                    }
                });
    }

    /**
     * Posts the fixed status pair to the order-status endpoint, and responseHandler decides
     * whether to move on to OrderStartedActivity.
     */
    private void startDelivery() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", STATUS);
            jsonObject.put("app_status", APP_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyProgressDialog.showProgressDialog(OrderAcceptedActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.UPDATE_ORDER_STATUS, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("MainActivity", "onSuccess: " + result);
                MyProgressDialog.dismissProgressDialog();
                responseHandler(result);
            }

            @Override
            public void onError(String error) {
                // The dismiss is wrapped in a try so that any exception it throws on the error
                // path is only printed; no error message is shown.
                try {
                    MyProgressDialog.dismissProgressDialog();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * errFlag 0 opens OrderStartedActivity and finishes this screen, and errFlag 1 only logs the
     * message; any other value does nothing.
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
                // errNum arrives as a string and is parsed, and 1010 is the one value that starts
                // a token refresh.
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));
                if (errorNo == 1010) {
                    UtilityMethods.refreshToken(OrderAcceptedActivity.this, sessionMgr);
                }
                System.out.println("ERROR STARTED DELIVERY : " + errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * GET request whose JSON body is left empty, so the server picks the order from the session
     * token alone.
     */
    private void getOrderDetails() {
        JSONObject jsonObject = new JSONObject();

        MyProgressDialog.showProgressDialog(OrderAcceptedActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.GET_ORDER_DETAILS, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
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

    /**
     * On errFlag 0 the "orderDetails" object is mapped with Gson, saved to the session, and its
     * six fields are copied into the text views.
     */
    private void responseHandlerOrderDetails(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                if (jsnResponse.get("orderDetails") != null) {
                    Gson gson = new Gson();

                    OrderDetails orderDetails = gson.fromJson(jsnResponse.getJSONObject("orderDetails").toString(), OrderDetails.class);

                    // The serialized order is kept in the session so that other screens can read
                    // the same details.
                    sessionMgr.setOrderDetails(orderDetails.serialize());

                    orderIdTxt.setText(orderDetails.getOrder_id());
                    clientNameTxt.setText(orderDetails.getClient_name());
                    orderAmountTxt.setText(orderDetails.getOrder_amount());
                    deliveryFeeTxt.setText(orderDetails.getDelivery_fee());
                    totalAmountTxt.setText(orderDetails.getTotal_amount());
                    pickUpBranchTxt.setText(orderDetails.getPick_up_branch());
                    System.out.println(orderDetails);
                }
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                // Same error handling as responseHandler: 1010 refreshes the token and the message
                // is printed.
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));
                if (errorNo == 1010) {
                    UtilityMethods.refreshToken(OrderAcceptedActivity.this, sessionMgr);
                }
                System.out.println("ERROR Getting Order Details : " + errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver and the filter are both built in onCreate, so this check holds on every
        // resume after it.
        if (receiver != null && filter != null) {
            // The export flag for context-registered receivers is available from API 33.
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; before that, the
            // app's signature permission does.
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
        // Paired with the registration in onResume, so each pause removes the registration made by
        // the resume before it.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }
}
