/*
 * Takes a client phone number, checks its prefix and length locally, and posts it to start a
 * delivery order. The confirm button runs startOrderVerifier, which calls startOrder for an
 * accepted number and shows an alert otherwise. startOrder sends the trimmed field text with the
 * session token. On errFlag 0, responseHandler saves the returned order ids, the phone number and
 * two flags in the session, then opens OrderStartedActivity. A refreshtoken broadcast, received
 * only while resumed, runs startOrder again.
 */
package io.ralvobex.navcode.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterPhoneActivity extends AppCompatActivity
{
    EditText clientPhone;
    /**
     * Stores the session token used by requests, plus the order ids and phone number saved on
     * success.
     */
    SessionManager sessionMgr;
    IntentFilter filter;
    BroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_phone);

        sessionMgr = new SessionManager(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        clientPhone = findViewById(R.id.client_phone_txt);

        findViewById(R.id.confirm_btn).setOnClickListener(this::startOrderVerifier);



        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");
        // The refreshtoken action resends the start request by reading the phone field again. It
        // skips startOrderVerifier.
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.getAction().equals("io.ralvobex.navcode.refreshtoken"))
                {
                    startOrder();
                }
            }
        };
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Registered with the C2D_MESSAGE permission and removed in onPause, so a refresh
        // broadcast only resends while this screen is in front.
        registerReceiver(receiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        unregisterReceiver(receiver);
    }

    private void startOrderVerifier(View v)
    {
        // Trimmed, so leading and trailing spaces do not count toward the lengths checked below.
        String phoneNumber = clientPhone.getText().toString().trim();

        if (!phoneNumber.isEmpty())
        {

            // Mobile numbers: 077/078/079 prefix with 10 digits; landlines: 06 prefix with 9 digits, or 7 digits
            boolean isZain = phoneNumber.startsWith("079");
            boolean isUmniah = phoneNumber.startsWith("078");
            boolean isOrange = phoneNumber.startsWith("077");
            boolean isMobileLength = phoneNumber.length() == 10;
            // This checks only prefix and length. For example, "061234567" passes on the 06 rule
            // with length 9, and any seven-character entry such as "0781234" passes whatever its
            // prefix.
            boolean isHomePhone = ((phoneNumber.startsWith("06")) && (phoneNumber.length() == 9)) || (phoneNumber.length() == 7);

            // Example: "0791234567" starts with 079 and has length 10, so it starts the order.
            // "079123456" has length 9 without the 06 prefix, so it gets the invalid_phone alert.
            if ((isZain || isUmniah || isOrange) && isMobileLength)
            {
                startOrder();
            }
            else if (isHomePhone)
            {
                startOrder();
            }
            else
            {
                MyAlertDialog.simpleAlert(EnterPhoneActivity.this,
                        getString(R.string.alert),
                        getString(R.string.invalid_phone));
            }
        }
        else
        {
            MyAlertDialog.simpleAlert(EnterPhoneActivity.this,
                    getString(R.string.alert),
                    getString(R.string.empty_phone));
        }
    }

    private void startOrder()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            // The field is read again at send time, so a retry after a token refresh sends
            // whatever the field holds then.
            jsonObject.put("clientPhone", clientPhone.getText().toString().trim());
        }
        catch (JSONException je)
        {
            je.printStackTrace();
        }

        // onSuccess leaves this dialog open. responseHandler dismisses it before moving to the
        // next screen or telling what went wrong.
        MyProgressDialog.showProgressDialog(EnterPhoneActivity.this, "Loading...");

        OkHttp3Connection.doOkHttp3Connection(Endpoints.START_DELIVERY, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        Log.d("EnterPhoneActivity", "onSuccess: " + result);
                        responseHandler(result);
                    }

                    @Override
                    public void onError(String error)
                    {
                        try
                        {
                            MyProgressDialog.dismissProgressDialog();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void responseHandler(String result)
    {
        try
        {
            System.out.println(result);
            JSONObject jsnResponse = new JSONObject(result);
            // errNum and errMsg are read before errFlag is checked, so a success response without
            // them throws here. The catch then shows start_order_failed.
            int errorNum = Integer.parseInt(jsnResponse.getString("errNum"));
            String errorMsg = jsnResponse.getString("errMsg");
            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0)
            {
                // getString throws for a missing key, so a response without orderId or
                // navcodeOrderId goes to the catch below.
                if (jsnResponse.getString("orderId") != null && jsnResponse.getString("navcodeOrderId") != null)
                {
                    sessionMgr.setOrderId(jsnResponse.getString("orderId"));
                    sessionMgr.setNavcodeOrderId(jsnResponse.getString("navcodeOrderId"));
                    // Both flags are set together with the values they mark, before the next
                    // screen is opened.
                    sessionMgr.setHasNavcodeOrderId(true);
                    sessionMgr.setHasOrderId(true);
                    sessionMgr.setClientPhoneNumber(clientPhone.getText().toString().trim());
                    MyProgressDialog.dismissProgressDialog();
                    startActivity(new Intent(EnterPhoneActivity.this,
                            OrderStartedActivity.class));
                    finish();
                }
                else
                {
                    System.out.println("ERROR STARTING ORDER NULL ORDER ID");
                }
            }
            else if (errorFlag == 1)
            {
                MyProgressDialog.dismissProgressDialog();
                // An expired session (1010) refreshes the token instead of showing an alert. Any
                // other error shows the server's errMsg to the user.
                if (errorNum == 1010)
                    UtilityMethods.refreshToken(EnterPhoneActivity.this, sessionMgr);
                else
                    MyAlertDialog.simpleAlert(EnterPhoneActivity.this, getString(R.string.alert), errorMsg);

                System.out.println("ERROR STARTING ORDER : " + errorMsg);
            }
        }
        catch (JSONException je)
        {
            // Any parse failure also closes the progress dialog opened by startOrder and shows a
            // generic failure alert.
            je.printStackTrace();
            MyProgressDialog.dismissProgressDialog();
            MyAlertDialog.simpleAlert(EnterPhoneActivity.this, getString(R.string.alert), getString(R.string.start_order_failed));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toolbar's up arrow closes this screen. The item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home)
            finish();
        return super.onOptionsItemSelected(item);
    }
}
