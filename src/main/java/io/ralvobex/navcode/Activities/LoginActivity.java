/*
 * Lets a user log in with a phone number. onCreate reads the current Firebase instance token, asks
 * for location, call and phone-state permissions, and wires the login button. A click checks the
 * number's prefix and length, re-reads the token and, only if it is non-null, posts the number,
 * token and device id to the login endpoint through OkHttp3Connection. The success callback hands
 * the body to responseHandler, which parses it with Gson into a LoginResponse. On errFlag 0 it
 * saves the session and refresh tokens in SessionManager and replaces this screen with
 * OTPActivity.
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
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;

import io.ralvobex.navcode.Models.LoginResponse;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    SessionManager sessionMgr;
    ProgressDialog progressDialog;
    EditText phone;
    /**
     * Instance token sent as fcm_token; it can still be null right after install, which is why the
     * click handler reads it again before sending.
     */
    String firebaseToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        sessionMgr = new SessionManager(this);

        firebaseToken = FirebaseInstanceId.getInstance().getToken();
        // The permission dialog answers asynchronously, so initViews runs and the screen is usable
        // before the user decides.
        permissionsChecker();
        initViews();
    }

    /**
     * One missing permission is enough to request all five together under request code 1000; when
     * all are granted nothing is shown.
     */
    private void permissionsChecker() {
        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED)
                || (ContextCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    1000);
        }
    }

    private void initViews() {
        progressDialog = new ProgressDialog(this);
        phone = findViewById(R.id.phone_txt);

        findViewById(R.id.login_btn).setOnClickListener(view -> {
            if (phone.getText().toString().trim().isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.fill_in_all_fields, Toast.LENGTH_LONG).show();

            } else {
                // Each prefix is tested twice, with and without the leading zero, on the trimmed
                // text so surrounding spaces are ignored.
                boolean isZain = phone.getText().toString().trim().startsWith("079");
                boolean isZain1 = phone.getText().toString().trim().startsWith("79");
                boolean isUmniah = phone.getText().toString().trim().startsWith("078");
                boolean isUmniah1 = phone.getText().toString().trim().startsWith("78");
                boolean isOrange = phone.getText().toString().trim().startsWith("077");
                boolean isOrange1 = phone.getText().toString().trim().startsWith("77");

                // A leading zero requires 10 characters, otherwise 9: "0791234567" passes the
                // first branch, "791234567" the second, and "079123456" (9 characters with a zero)
                // fails both and shows invalid_phone.
                if (((isZain || isUmniah || isOrange) && phone.getText().toString().trim().length() == 10) ||
                        ((isZain1 || isUmniah1 || isOrange1) && phone.getText().toString().trim().length() == 9)) {

                    // A null token blocks the request and shows an alert, so the user can retry
                    // once the token is available.
                    firebaseToken = FirebaseInstanceId.getInstance().getToken();
                    if (firebaseToken != null) {
                        registrationReq();
                    } else {
                        MyAlertDialog.simpleAlert(this, "Alert", "Please wait and try again");
                    }

                } else Toast.makeText(getApplicationContext(), R.string.invalid_phone, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the login body; a JSONException from put is only printed, and the request below is
     * sent either way.
     */
    private void registrationReq() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("phone_number", phone.getText().toString().trim());
            jsonObject.put("fcm_token", firebaseToken);
            // getDeviceId rechecks READ_PHONE_STATE at send time, because the user may have
            // refused it in the earlier dialog.
            jsonObject.put("device_id", getDeviceId(getApplicationContext()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog opened here is closed by both callbacks, so each path out of the
        // request must dismiss it.
        MyProgressDialog.showProgressDialog(this, "Loading...");
        OkHttp3Connection.doOkHttp3Connection(
                Endpoints.LOGIN,
                sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST,
                jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback() {
                    @Override
                    public void onSuccess(String result) {
                        Log.d("MainActivity", "onSuccess");
                        MyProgressDialog.dismissProgressDialog();
                        responseHandler(result);
                    }

                    @Override
                    public void onError(String error) {
                        // On failure only the dialog is closed and the screen stays as it was, so
                        // tapping login again resends the request.
                        try {
                            MyProgressDialog.dismissProgressDialog();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    private void responseHandler(String response) {
        // A null or empty body, or any exception while parsing, is only printed to stdout and the
        // user stays on this screen.
        if (response != null && !"".equals(response)) {
            try {
                Gson gson = new Gson();
                LoginResponse loginResponse = gson.fromJson(response, LoginResponse.class);
                int errFlag = loginResponse.getErrFlag();
                String errMsg = loginResponse.getErrMsg();

                // Tokens are stored before OTPActivity starts, because that screen sends
                // getSessionToken with its code; finish removes login from the back stack.
                if (errFlag == 0) {
                    sessionMgr.setSessionToken(loginResponse.getSessiontoken());
                    sessionMgr.setRefreshToken(loginResponse.getRefreshtoken());

                    Intent intent = new Intent(LoginActivity.this, OTPActivity.class);
                    startActivity(intent);
                    finish();

                } else if (errFlag == 1) {
                    // errFlag 1 shows the server's own errMsg; any other flag is only printed.
                    Toast.makeText(getApplicationContext(), errMsg, Toast.LENGTH_SHORT).show();
                } else {
                    System.out.println("Error at login");
                }
            } catch (Exception e) {
                System.out.println("SplashAct loginResponseHandler exception : " + e);
            }
        } else {
            System.out.println("SplashAct loginResponseHandler response == null or empty");
        }
    }

    /**
     * Static so it can be called with any Context; returns TelephonyManager.getDeviceId only when
     * READ_PHONE_STATE is granted and the service exists, otherwise the fixed "0000".
     */
    public static String getDeviceId(Context context) {
        final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "0000";
        } else if (mTelephony != null) {
            return mTelephony.getDeviceId();
        }
        return "0000";
    }
}
