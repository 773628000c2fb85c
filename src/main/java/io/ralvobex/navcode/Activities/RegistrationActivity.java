/*
 * Collects a name and phone number, checks them locally, and posts them with the device id to the
 * registration endpoint. A reply whose flag is 0 is copied into SessionManager, and the screen
 * hands over to OTPActivity. onCreate creates sessionMgr first because the send path reads its
 * session token and the reply path writes into it. The network call is asynchronous: a progress
 * dialog is shown before it, and onSuccess dismisses it and passes the raw body to responseHandler
 * for Gson parsing.
 */
package io.ralvobex.navcode.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import io.ralvobex.navcode.Models.RegistrationResponse;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationActivity extends AppCompatActivity {
    /**
     * Bound in initViews and read again when the request body is built, so their text at tap time
     * is what gets sent.
     */
    EditText name,phone;
    ProgressDialog progressDialog;
    /**
     * Its token goes out with the request, and the registration reply is written back into it.
     */
    SessionManager sessionMgr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        sessionMgr = new SessionManager(RegistrationActivity.this);

        // The permission prompt is asynchronous, so initViews runs straight away without waiting
        // for the user's answer.
        permissionsChecker();

        initViews();
    }

    private void permissionsChecker() {
        // One missing permission out of the five is enough to ask again for all five; when every
        // one is granted, nothing is shown.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_NETWORK_STATE)
                != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                ) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                    },
                    1000);
        }
    }

    private void initViews() {
        progressDialog = new ProgressDialog(this);

        name = findViewById(R.id.name_txt);
        phone = findViewById(R.id.phone_txt);

        // Each tap runs two checks in order: both fields non-empty, then phone prefix and length;
        // only input passing both reaches registrationReq.
        findViewById(R.id.registration_btn).setOnClickListener(view -> {
            if (name.getText().toString().isEmpty() || phone.getText().toString().isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();
            } else {
                // Only 10-digit numbers with a known carrier prefix are accepted
                boolean isZain=phone.getText().toString().startsWith("079");
                boolean isUmniah=phone.getText().toString().startsWith("078");
                boolean isOrange=phone.getText().toString().startsWith("077");
                // For example, 0791234567 has a known prefix and ten characters and is sent, while
                // 079123456 has nine and only prints to standard output.
                if((isZain || isUmniah || isOrange) && phone.getText().toString().length()==10){
                    registrationReq();
                }else{
                    System.out.println("Wrong input");
                }
            }
        });
    }

    private void registrationReq() {
        // A failed put is only printed, so the request is still sent with the keys added before
        // it.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("name", name.getText().toString());
            jsonObject.put("phone_number", phone.getText().toString());
            // The device id is read here, at send time; without READ_PHONE_STATE it is "0000".
            jsonObject.put("deviceId", getDeviceId(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyProgressDialog.showProgressDialog(this, "Loading...");
        // POST with the JSON body and the currently stored session token; the reply arrives in one
        // of the two callbacks below.
        OkHttp3Connection.doOkHttp3Connection(Endpoints.REGISTRATION, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST,jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("MainActivity", "onSuccess");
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
     * A null or empty body returns without any message. Otherwise Gson maps the JSON onto
     * RegistrationResponse; errFlag is a String there, so a missing or non-numeric flag makes
     * parseInt throw, and the catch below only prints it.
     */
    private void responseHandler(String response){
        if (response==null || "".equals(response)) return;
        try {
            Gson gson = new Gson();
            RegistrationResponse registrationResponse = gson.fromJson(response, RegistrationResponse.class);
            int errFlag=Integer.parseInt(registrationResponse.getErrFlag());
            String errMsg=registrationResponse.getErrMsg();

            // Flag 0 is success: every session value is stored before setIsUserLogged(true), and
            // only then does the screen switch.
            if(errFlag == 0){

                sessionMgr.setDriverName(registrationResponse.getDriverName());
                sessionMgr.setDriverPhoneNo(registrationResponse.getPhone());
                sessionMgr.setSessionToken(registrationResponse.getSessiontoken());
                sessionMgr.setRefreshToken(registrationResponse.getRefreshtoken());
                // The PubNub keys arrive Base64-encoded
                sessionMgr.setPubnubPublishKey(new String(Base64.decode(registrationResponse.getPubnubPublishKey(), Base64.NO_WRAP)));

                // A malformed Base64 key throws here and lands in the catch, after the name, phone
                // and tokens above have already been saved.
                sessionMgr.setPubnubSubscribeKey(new String(Base64.decode(registrationResponse.getPubnubSubscribeKey(), Base64.NO_WRAP)));
                sessionMgr.setPresenceChannel(registrationResponse.getPresenceChn());
                sessionMgr.setServerChannel(registrationResponse.getServerChannel());
                sessionMgr.setChatChannel(registrationResponse.getChatChannel());
                // The timer string goes in unchanged; RegistrationResponse defaults it to 5 when
                // the reply omits it.
                sessionMgr.setLocationUpdateTime(registrationResponse.getTimer());
                sessionMgr.setIsUserLogged(true);

                Intent intent = new Intent(this, OTPActivity.class);
                startActivity(intent);
                // finish() drops this screen from the back stack, so Back from OTPActivity does
                // not return here.
                finish();
            }else{
                Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
                System.out.println(errMsg);
            }
        }catch (Exception e){
            System.out.println(e);
        }
    }

    /**
     * Static so that other classes can call it with any Context. The same device id as
     * LoginActivity sends: "0000" without READ_PHONE_STATE.
     */
    public static String getDeviceId( Context context ) {
        return LoginActivity.getDeviceId(context);
    }

}
