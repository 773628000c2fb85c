/*
 * Runs the driver home screen: it asks for runtime permissions, streams fused location fixes into
 * two coordinate strings, and lets the driver go online, go offline or check in through confirm
 * dialogs that post to server endpoints. Each network call shows a progress dialog, sends the
 * session token through OkHttp3Connection, and hands the reply to a matching response handler.
 * That handler reads errFlag, applies the result to the buttons and to the driverStatus and
 * isCheckedIn fields, and asks UtilityMethods to refresh the token when errNum is 1010. onResume
 * registers the two broadcast receivers, fetches the current status and starts location updates,
 * and onPause removes the registrations and the updates, so the receivers only act while the
 * screen is in the foreground. New-order data, either in the launch intent or in a broadcast,
 * opens an OrderPopUp, and a token-refresh broadcast triggers a new status fetch.
 */
package io.ralvobex.navcode.Activities;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.ApplicationController;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Session store that supplies the token sent with every request, keeps the settings returned
     * by the app-version call, and holds the serialized service intent that the offline button
     * checks before stopping the service.
     */
    SessionManager sessionMgr;

    /**
     * Their backgrounds and text mirror driverStatus and isCheckedIn; they are restyled only by
     * setButtonsStatus and by the status and check-in response handlers.
     */
    Button onlineBtn, offlineBtn, checkinBtn;

    //Location
    private LocationRequest mLocationRequest;
    /**
     * The same callback object is passed both to requestLocationUpdates and to
     * removeLocationUpdates, which is how removal finds the registration made earlier.
     */
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    /**
     * Set by a successful check-in or by a server status of 1, and cleared only in
     * setButtonsStatus(0); while it is true, taps on the check-in button do nothing.
     */
    boolean isCheckedIn = false;
    /**
     * After responseHandler this holds 0 or 1, because server statuses 2 and 3 are folded into 1
     * there, whereas responseHandlerChangeDriverStatus stores the server value unchanged. The
     * online button acts only when this is not 1, and the offline button only when it is not 0.
     */
    int driverStatus = 0;   //offline

    /**
     * Latest fix as text, written by the location callback; both stay unset until the first fix
     * arrives, and the check-in dialog sends no request while either is empty.
     */
    private String latitude = "";
    private String longitude = "";

    //Local gpsreceiver to receive GPS changed callback in activity
    private GpsStatusReceiver gpsreceiver = new GpsStatusReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        //Requesting runtime permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.WAKE_LOCK) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.DISABLE_KEYGUARD) !=
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Asks for all seven permissions at once, with request code 1000, when any one of them
            // is missing. The answer is not awaited here, so startLocationUpdates checks the
            // permission again itself, and onResume calls it once more, which picks up a grant
            // made in the dialog.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WAKE_LOCK,
                            Manifest.permission.DISABLE_KEYGUARD}
                    , 1000);
        }

        // Only below Lollipop: dismisses the keyguard and sets window flags so the screen turns
        // on, shows over the lock screen and stays on. On newer versions this whole block is
        // skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            KeyguardManager myKM = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            boolean phoneLocked = myKM.inKeyguardRestrictedInputMode();
            KeyguardManager.KeyguardLock keyguardLock = myKM.newKeyguardLock("UNLOCK");

            // The keyguard lock is disabled only when the device reports it is in restricted input
            // mode; otherwise the lock object is created but left unused.
            if (phoneLocked) keyguardLock.disableKeyguard();

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Must exist before initViews and before any request, since every button handler and
        // network call reads the session token from it.
        sessionMgr = new SessionManager(this);
        initViews();

        // A launch intent carrying all three order extras opens the order popup at once; if any
        // one of the keys is missing, no popup is shown.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("orderId") && getIntent().getExtras().containsKey("timeoutTime")
                && getIntent().getExtras().containsKey("secondOrder"))
        {
            boolean isSecondOrder = false;

            // Only the exact string "1" marks a second order; any other value, for example "0",
            // leaves isSecondOrder false.
            if (getIntent().getExtras().getString("secondOrder").equals("1"))
                isSecondOrder = true;

            // timeoutTime must be a decimal integer string such as "30", because Integer.valueOf
            // parses it and throws NumberFormatException on any other text.
            OrderPopUp popUp = new OrderPopUp(BaseActivity.this, getIntent().getExtras().getString("orderId"),
                    Integer.valueOf(getIntent().getExtras().getString("timeoutTime")), isSecondOrder);
            // Tapping outside cannot close the popup, so the driver has to answer it through the
            // popup's own controls.
            popUp.setCanceledOnTouchOutside(false);
            popUp.show();
        }

        // The filter and receiver are only built here; they are registered in onResume and
        // unregistered in onPause.
        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");
        filter.addAction("io.ralvobex.navcode.neworder");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A token-refresh broadcast re-fetches the driver status, so the buttons and the
                // running service follow the server again once the session has been refreshed.
                if(intent.getAction().equals("io.ralvobex.navcode.refreshtoken"))
                {
                    getDriverStatus();
                }

                if(intent.getAction().equals("io.ralvobex.navcode.neworder"))
                {
                    // Uses Bundle.get, which returns null for an absent key, so the popup opens
                    // only when all three extras are present rather than failing on a missing one.
                    if(intent.getExtras() != null && intent.getExtras().get("orderId") != null &&
                            intent.getExtras().get("timeoutTime") != null && intent.getExtras().get("secondOrder") != null)
                    {
                        boolean isSecondOrder = false;

                        // Compares the raw extra object with "1", so only a String "1" counts; an
                        // Integer 1 would leave isSecondOrder false.
                        if (intent.getExtras().get("secondOrder").equals("1"))
                            isSecondOrder = true;

                        OrderPopUp popUp = new OrderPopUp(BaseActivity.this, intent.getExtras().getString("orderId"),
                                Integer.valueOf(intent.getExtras().getString("timeoutTime")), isSecondOrder);
                        popUp.setCanceledOnTouchOutside(false);
                        popUp.show();
                    }
                }
            }
        };

        // Asks for a fix every 5000 ms, accepts fixes as often as every 3000 ms, and requests high
        // accuracy.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5000);
        mLocationRequest.setFastestInterval(3000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(BaseActivity.this);

        // Made even without location permission, so that pausing before it is granted and
        // resuming after it both have a callback to pass on.
        mLocationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult)
            {
                // Walks the batch in order and overwrites both strings each time, so after a batch
                // of three fixes they hold the last non-null one.
                for (Location location : locationResult.getLocations())
                {
                    if (location != null)
                    {
                        latitude = String.valueOf(location.getLatitude());
                        longitude = String.valueOf(location.getLongitude());
                    }
                }
            }
        };

        // Location updates start and the app version is reported only when a location permission
        // is already granted at creation. On a first launch before any grant, appVersion is not
        // sent from here, while updates are still started later by onResume.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)
        {
            //Start updating location
            startLocationUpdates();

            //Inform app version
            appVersion();
        }
    }

    private void startLocationUpdates()
    {
        // Re-checks the permission on every call because onResume also calls this method, possibly
        // before any grant; without a grant nothing is requested. The null looper makes callbacks
        // arrive on the calling thread's looper.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        {
            mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, null);
        }
    }

    /**
     * Created in onCreate; onResume registers the receiver only when both of these are non-null.
     */
    BroadcastReceiver receiver;
    IntentFilter filter;

    private void initViews()
    {
        // Going online needs two conditions: the driver is not already online, and device location
        // is on. Otherwise an alert asks the driver to enable location, and no request is sent.
        onlineBtn = findViewById(R.id.online_btn);
        onlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (driverStatus != 1)
                {
                    if (isLocationEnabled(getApplicationContext()))
                    {
                        MyAlertDialog.confirmAlert(BaseActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends status 1 and starts the service right away,
                                        // without waiting for the server reply. From Android O,
                                        // startForegroundService is used because a plain
                                        // startService from the background can be refused there.
                                        changeDriverStatus(1);

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                            startForegroundService(ApplicationController.getMyServiceInstance());
                                        else
                                            startService(ApplicationController.getMyServiceInstance());

                                        // Saves the service intent as JSON so that a later offline
                                        // tap knows a service was started; offline stops the
                                        // service only when this stored string is non-empty.
                                        sessionMgr.setServiceInstance(new Gson().toJson(ApplicationController.getMyServiceInstance()));
                                        dialog.dismiss();
                                    }
                                });
                    }
                    else
                        MyAlertDialog.simpleAlert(BaseActivity.this, getResources().getString(R.string.alert), getString(R.string.enable_location_to_checkin));
                }
            }
        });

        offlineBtn = findViewById(R.id.offline_btn);
        offlineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going offline is offered only when the driver is not already offline; confirming
                // sends status 0 and then stops the service if one was recorded.
                if (driverStatus != 0)
                {
                    MyAlertDialog.confirmAlert(BaseActivity.this, getString(R.string.confirm), getString(R.string.are_you_sure),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    changeDriverStatus(0);

                                    if (!sessionMgr.getServiceInstance().isEmpty())
                                    {
                                        try
                                        {
                                            // A ClassCastException from stopping the service is
                                            // caught and printed, and the dialog is still
                                            // dismissed afterwards.
                                            stopService(ApplicationController.getMyServiceInstance());
                                        }
                                        catch (ClassCastException cce)
                                        {
                                            System.out.println("CLASS CAST EXCEPTION : " + cce);
                                        }
                                    }

                                    dialog.dismiss();
                                }
                            });
                }
            }
        });

        checkinBtn = findViewById(R.id.check_in_btn);
        checkinBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check-in is offered only while the driver is online and not yet checked in, so
                // it stays inactive after a server status of 1, which already marks the driver as
                // checked in.
                if (driverStatus == 1 && !isCheckedIn)
                {
                    MyAlertDialog.confirmAlert(BaseActivity.this, getString(R.string.confirm),
                            getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // If no fix has arrived yet, the dialog just closes without a
                                    // request, and the driver has to tap the button again later.
                                    if (!latitude.isEmpty() && !longitude.isEmpty())
                                        checkIn(latitude, longitude);

                                    dialog.dismiss();
                                }
                            });
                }
            }
        });
    }

    /**
     * Posts the app version number; the reply may carry a location refresh interval and two keys,
     * which responseHandlerAppVersion stores in the session.
     */
    private void appVersion()
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("app_version", Endpoints.APP_VERSION_NO);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        OkHttp3Connection.doOkHttp3Connection(Endpoints.INFORM_APP_VERSION, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        // The response carries PubNub keys, so it is not logged
                        Log.d("MainActivity", "onSuccess");
                        MyProgressDialog.dismissProgressDialog();
                        responseHandlerAppVersion(result);
                    }

                    @Override
                    public void onError(String error)
                    {
                        // On error only the progress dialog is dismissed and the error text is
                        // dropped; any exception from the dismissal is printed rather than passed
                        // back into the network callback.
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

    /**
     * Each of the three settings is stored only when its key is present, so a reply without, say,
     * locationRefreshInterval keeps the value already saved in the session.
     */
    private void responseHandlerAppVersion(String result)
    {
        try
        {
            JSONObject jsnResponse = new JSONObject(result);

            // A reply without errFlag throws JSONException, which the catch below prints, and
            // nothing is stored.
            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0)
            {
                System.out.println("SUCCESSFULLY UPDATED APP VERSION");

                if (jsnResponse.has("locationRefreshInterval"))
                    sessionMgr.setLocationRefreshInterval(jsnResponse.getString("locationRefreshInterval"));

                if (jsnResponse.has("pubnubPublishKey"))
                    sessionMgr.setPubnubPublishKey(jsnResponse.getString("pubnubPublishKey"));

                if (jsnResponse.has("pubnubSubscribeKey"))
                    sessionMgr.setPubnubSubscribeKey(jsnResponse.getString("pubnubSubscribeKey"));

            }
            else if (errorFlag == 1)
            {
                String errMsg = jsnResponse.getString("errMsg");
                System.out.println("ERROR UPDATING APP VERSION : " + errMsg);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Sends a GET with an empty JSON body and keeps the progress dialog up until either callback
     * dismisses it.
     */
    private void getDriverStatus()
    {
        System.out.println("CALLED GET DRIVER STATUS");

        JSONObject jsonObject = new JSONObject();

        // The progress dialog is shown for each fetch, including the ones started by onResume and
        // by the token-refresh broadcast.
        MyProgressDialog.showProgressDialog(BaseActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.GET_DRIVER_STATUS, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.GET, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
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
            // errMsg is read before errFlag, so a reply without errMsg throws JSONException even
            // on success, and none of the status below is applied.
            JSONObject jsnResponse = new JSONObject(result);

            String errMsg = jsnResponse.getString("errMsg");
            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0)
            {
                // org.json's get throws when the key is absent instead of returning null, so a
                // reply without driverStatus also ends in the catch block.
                if (jsnResponse.get("driverStatus") != null)
                {
                    int driverStatus = jsnResponse.getInt("driverStatus");

                    // Maps the server status onto the two-state screen: 0 shows offline; 1 shows
                    // online and checked in; 2 shows online and may open an order screen; 3 shows
                    // online. Any other value leaves the field and the buttons as they were.
                    if (driverStatus == 0)
                    {
                        setButtonsStatus(driverStatus); // pass 0, to set offline button as selected
                        this.driverStatus = 0; // offline
                    }
                    else if (driverStatus == 1)
                    {
                        setButtonsStatus(driverStatus); // pass 1, to set online button as selected
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                            checkinBtn.setBackground(getResources().getDrawable(R.drawable.button_selector_green));
                        else
                            checkinBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selector_green));
                        this.driverStatus = 1; // online
                        checkinBtn.setText(R.string.checked_in);
                        isCheckedIn = true;
                    }
                    else if (driverStatus == 2)
                    {
                        // appStatus picks the order screen to open: 1 accepted, 2 started, 3
                        // reached client, 6 double order; any other value opens nothing, but the
                        // driver is still shown as online.
                        if (jsnResponse.get("appStatus") != null) {
                            int appStatus = jsnResponse.getInt("appStatus");
                            if (appStatus == 1) {
                                Intent acceptedIntent = new Intent(this, OrderAcceptedActivity.class);
                                startActivity(acceptedIntent);
                            } else if (appStatus == 2) {
                                Intent startedIntent = new Intent(this, OrderStartedActivity.class);
                                startActivity(startedIntent);
                            } else if (appStatus == 3) {
                                Intent reachedIntent = new Intent(this, ReachedClientActivity.class);
                                startActivity(reachedIntent);
                            } else if (appStatus == 6) {
                                Intent doubleOrderIntent = new Intent(this, DoubleOrderActivity.class);
                                startActivity(doubleOrderIntent);
                            }
                        }

                        // Status 2 is shown on the buttons as online, and the field becomes 1, so
                        // the online button will not send a second online request.
                        setButtonsStatus(1); // pass 1, to set online button as selected
                        this.driverStatus = 1; // online
                    }
                    else if (driverStatus == 3)
                    {
                        setButtonsStatus(1); // pass 1, to set online button as selected
                        this.driverStatus = 1; // online
                    }

                    // Restarts the service whenever the resulting field is not 0. This also
                    // happens when an unmatched status kept an earlier value of 1, and the service
                    // intent is saved again for the offline button.
                    if (this.driverStatus != 0)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            startForegroundService(ApplicationController.getMyServiceInstance());
                        else
                            startService(ApplicationController.getMyServiceInstance());

                        sessionMgr.setServiceInstance(new Gson().toJson(ApplicationController.getMyServiceInstance()));
                    }
                }
            }
            else if (errorFlag == 1)
            {
                // errNum arrives as a string and is parsed; the value 1010 starts a token refresh
                // through UtilityMethods, and every error is printed with its message.
                int errNum = Integer.parseInt(jsnResponse.getString("errNum"));

                if (errNum == 1010)
                    UtilityMethods.refreshToken(this, sessionMgr);

                System.out.println("ERROR GETTING DRIVER STATUS : " + errMsg);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts {"status": status}; the screen changes only when responseHandlerChangeDriverStatus
     * applies the server's reply, not when the request is sent.
     */
    private void changeDriverStatus(int status)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("status", status);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        MyProgressDialog.showProgressDialog(BaseActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.CHANGE_DRIVER_STATUS, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
                        responseHandlerChangeDriverStatus(result);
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

    private void responseHandlerChangeDriverStatus(String result)
    {
        System.out.println(result);

        try
        {
            JSONObject jsnResponse = new JSONObject(result);

            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0)
            {
                if (jsnResponse.get("driverStatus") != null)
                {
                    int driverStatus = jsnResponse.getInt("driverStatus");
                    // Stores the server value as it comes, so a 2 or a 3 here is kept as it is,
                    // and setButtonsStatus, which handles only 0 and 1, leaves the buttons
                    // unchanged for those values.
                    this.driverStatus = driverStatus;

                    setButtonsStatus(driverStatus);
                }
            }
            else if (errorFlag == 1)
            {
                String errMsg = jsnResponse.getString("errMsg");

                int errNum = Integer.parseInt(jsnResponse.getString("errNum"));

                if (errNum == 1010)
                    UtilityMethods.refreshToken(this, sessionMgr);

                System.out.println("ERROR REACHING RESTO : " + errMsg);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the coordinate strings as JSON string values, not numbers, for example "12.97" rather
     * than 12.97.
     */
    private void checkIn(String latitude, String longitude)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("latitude", latitude);
            jsonObject.put("longitude", longitude);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        MyProgressDialog.showProgressDialog(BaseActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.CHECKIN, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
                        responseHandlerCheckIn(result);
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

    private void responseHandlerCheckIn(String result)
    {
        System.out.println(result);

        try
        {
            JSONObject jsnResponse = new JSONObject(result);

            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 0)
            {
                System.out.println("Successfully checked in");
                // A successful check-in uses button_bg_green, while a status-1 reply from
                // responseHandler uses button_selector_green; both set the checked-in text and the
                // flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    checkinBtn.setBackground(getResources().getDrawable(R.drawable.button_bg_green));
                else
                    checkinBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_bg_green));
                checkinBtn.setText(R.string.checked_in);
                isCheckedIn = true;
            }
            else if (errorFlag == 1)
            {
                String errMsg = jsnResponse.getString("errMsg");

                int errNum = Integer.parseInt(jsnResponse.getString("errNum"));

                if (errNum == 1010)
                    UtilityMethods.refreshToken(this, sessionMgr);

                System.out.println("ERROR REACHING RESTO : " + errMsg);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Status 0 highlights offline, greys out online and resets any check-in state; status 1 does
     * the reverse and leaves the check-in state untouched; any other value changes nothing.
     */
    private void setButtonsStatus(int status)
    {
        if (status == 0)
        {
            // setBackground exists from API 16 (Jelly Bean); older devices use the deprecated
            // setBackgroundDrawable, and the same split is repeated for each button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                offlineBtn.setBackground(getResources().getDrawable(R.drawable.offline_btn_selector));
            else
                offlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.offline_btn_selector));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                onlineBtn.setBackground(getResources().getDrawable(R.drawable.gray_btn_selector));
            else
                onlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_btn_selector));

            // Going offline undoes a check-in, so after coming back online the driver has to check
            // in again.
            if (isCheckedIn)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    checkinBtn.setBackground(getResources().getDrawable(R.drawable.button_selector_light_blue));
                else
                    checkinBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button_selector_light_blue));
                checkinBtn.setText(getResources().getString(R.string.check_in));

                isCheckedIn = false;
            }
        }
        else if (status == 1)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                offlineBtn.setBackground(getResources().getDrawable(R.drawable.gray_btn_selector));
            else
                offlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_btn_selector));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                onlineBtn.setBackground(getResources().getDrawable(R.drawable.online_btn_selector));
            else
                onlineBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.online_btn_selector));
        }
    }

    /**
     * Registered in onResume for PROVIDERS_CHANGED_ACTION; it reads only the GPS provider, so a
     * change in another provider still reports the current GPS state.
     */
    private class GpsStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            LocationManager locationManager = ((LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE));
            boolean isGpsEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            onGpsStatusChanged(isGpsEnabled);
        }
    }

    /**
     * Reports GPS on as status 1 and off as status 0, for example a disabled GPS posts {"status":
     * 0}, with a progress dialog shown during the call.
     */
    private void onGpsStatusChanged(boolean isEnabled) {
        int status = isEnabled ? 1 : 0;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("status", status);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyProgressDialog.showProgressDialog(BaseActivity.this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.GPS_STATUS, sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback()
                {
                    @Override
                    public void onSuccess(String result)
                    {
                        Log.d("MainActivity", "onSuccess: " + result);
                        MyProgressDialog.dismissProgressDialog();
                        responseHandlerGPSStatus(result);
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

    /**
     * Only the error branch acts; a successful reply is printed and nothing else changes on
     * screen.
     */
    private void responseHandlerGPSStatus(String result)
    {
        System.out.println(result);

        try
        {
            JSONObject jsnResponse = new JSONObject(result);

            int errorFlag = jsnResponse.getInt("errFlag");

            if (errorFlag == 1)
            {
                String errMsg = jsnResponse.getString("errMsg");

                int errNum = Integer.parseInt(jsnResponse.getString("errNum"));

                if (errNum == 1010)
                    UtilityMethods.refreshToken(this, sessionMgr);

                System.out.println("ERROR REACHING RESTO : " + errMsg);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Order of steps: register both receivers, fetch the status unless the activity is finishing,
     * then restart location updates that onPause removed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if(receiver != null && filter != null)
            registerReceiver(receiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
        if(gpsreceiver != null)
            registerReceiver(gpsreceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        if(!isFinishing())
            getDriverStatus();

        startLocationUpdates();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Mirrors onResume, so the receivers and location updates are active only while the screen
        // is in the foreground.
        if(receiver != null)
            unregisterReceiver(receiver);
        if(gpsreceiver != null)
            unregisterReceiver(gpsreceiver);

        //Stop location updates
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    @Override
    protected void onDestroy()
    {
        // Removes location updates again on destroy; onPause has normally removed them already by
        // this point.
        super.onDestroy();

        //Stop location updates
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
    }

    /**
     * Method to check the location mode -> GPS, Wifi/Mobile, High Accuracy
     * @param context context
     * @return true unless location is turned off
     */
    public static boolean isLocationEnabled(Context context) {
        // From KitKat, reads LOCATION_MODE and returns true for any mode other than off; a missing
        // setting returns false. Before KitKat, returns true when the allowed-providers string is
        // neither null nor empty, for example "gps,network".
        int locationMode = 0;
        String locationProviders;


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else{
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }
}
