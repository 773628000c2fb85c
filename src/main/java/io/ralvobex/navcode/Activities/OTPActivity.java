/*
 * Second login step. As soon as the code field holds exactly six characters, validateOTP posts the
 * code to VALIDATE_OTP with the session token LoginActivity stored. responseHandler parses the
 * reply into a LoginResponse. On errFlag 0 it marks the user logged in and saves new tokens,
 * driver details, Base64-decoded publish and subscribe keys, channel names and the location timer
 * in SessionManager, then replaces itself with BaseActivity. errFlag 1 shows a wrong-code toast.
 */
package io.ralvobex.navcode.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;

import io.ralvobex.navcode.Models.LoginResponse;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class OTPActivity extends AppCompatActivity {

    private SessionManager sessionMgr;
    EditText otp_edit_text;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        sessionMgr = new SessionManager(this);
        progressDialog = new ProgressDialog(this);
        otp_edit_text = findViewById(R.id.otp_txt);

        // No submit button exists; this watcher is the only trigger for validation.
        otp_edit_text.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, so each time the length returns to six, for example after
                // deleting and retyping a digit, another request is sent.
                if (editable.toString().length() == 6) {
                    validateOTP(editable.toString());
                }
            }
        });
    }

    /**
     * A JSONException from put is only printed, and the request is still sent.
     */
    private void validateOTP(String otpCode) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp_code", otpCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MyProgressDialog.showProgressDialog(this, "Loading...");
        OkHttp3Connection.doOkHttp3Connection(
                Endpoints.VALIDATE_OTP,
                sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST,
                jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("EnterPhoneActivity", "onSuccess");
                        MyProgressDialog.dismissProgressDialog();
                        responseHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        // The dialog is closed and the field keeps its text; a further edit back
                        // to six characters is needed to retry.
                        try {
                            MyProgressDialog.dismissProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void responseHandler(String result) {
        Gson gson = new Gson();
        // The parse is not wrapped in a try block, unlike LoginActivity's handler, so malformed
        // JSON throws here.
        LoginResponse loginResponse = gson.fromJson(result, LoginResponse.class);
        System.out.println("OTP RESPONSE");
        String errMsg = loginResponse.getErrMsg();
        int errorFlag = loginResponse.getErrFlag();
        if (errorFlag == 0) {
            // The logged-in flag and every value below are written before BaseActivity starts, so
            // that screen can read them from SessionManager.
            sessionMgr.setIsUserLogged(true);
            // Replaces the tokens from the login step with the ones returned after validation.
            sessionMgr.setSessionToken(loginResponse.getSessiontoken());
            sessionMgr.setRefreshToken(loginResponse.getRefreshtoken());
            sessionMgr.setDriverId(loginResponse.getDriverId());
            sessionMgr.setDriverName(loginResponse.getDriverName());
            sessionMgr.setDriverPhoneNo(loginResponse.getPhone());
            // Both keys arrive Base64-encoded; NO_WRAP decodes them and new String turns the bytes
            // into text with the platform default charset.
            sessionMgr.setPubnubPublishKey(new String(Base64.decode(loginResponse.getPubnubPublishKey(), Base64.NO_WRAP)));
            sessionMgr.setPubnubSubscribeKey(new String(Base64.decode(loginResponse.getPubnubSubscribeKey(), Base64.NO_WRAP)));
            sessionMgr.setPresenceChannel(loginResponse.getPresenceChn());
            sessionMgr.setServerChannel(loginResponse.getServerChannel());
            sessionMgr.setChatChannel(loginResponse.getChatChannel());
            sessionMgr.setLocationUpdateTime(loginResponse.getTimer());
            startActivity(new Intent(OTPActivity.this, BaseActivity.class));
            // finish keeps Back from returning to code entry once login has completed.
            finish();

        } else if (errorFlag == 1) {
            // Only errFlag 1 gets feedback; other values are ignored, and the user can edit the
            // code to retry.
            Toast.makeText(this, getResources().getString(R.string.wrong_otp), Toast.LENGTH_SHORT).show();
        }
    }
}
