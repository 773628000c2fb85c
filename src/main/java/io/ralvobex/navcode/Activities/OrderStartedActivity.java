/*
 * Runs the screen for an order under way: it asks the server for the client's location, marks it
 * on the map and draws a straight red line to it from the driver's last known location. Locations
 * that later arrive by broadcast replace it the same way. The client location and its flag are
 * shared by both sources and are copied into SessionManager on each update. Buttons start
 * turn-by-turn navigation, call the client, or confirm arrival, which posts a status update and on
 * success moves to ReachedClientActivity. When the server answers errNum 1010, a token refresh is
 * started and its broadcast re-sends the request chosen by repeatOrderLocation. The receiver is
 * registered only between onResume and onPause. The background location service is started in
 * onCreate when location permission is held and stopped in onDestroy.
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
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.gson.Gson;

import io.ralvobex.navcode.Models.ClientLocation;
import io.ralvobex.navcode.Models.OrderDetails;
import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.ClientLocationService;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.MyProgressDialog;
import io.ralvobex.navcode.Utility.ClientLocationPubnub;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

public class OrderStartedActivity extends FragmentActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    /**
     * Sent as "status" and "app_status" in the body of the reached-client update;
     * ReachedClientActivity sends its own pair for the next step.
     */
    private static final int STATUS = 2;
    private static final int APP_STATUS = 3;
    /**
     * Null until the first location arrives from the server or a broadcast; hasClientLocation is
     * set at the same moment, so startNavigation can read clientLoc only after the flag turns
     * true.
     */
    private ClientLocation clientLoc;
    private Boolean hasClientLocation = false;
    private ClientLocationPubnub myPubnub;
    private Button navigateButton;
    private SessionManager sessionMgr;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Filled asynchronously by getLastLocation, which can deliver null when the device has no fix;
     * while null, updateMap fetches it again and startNavigation builds a web URL without a start
     * point.
     */
    private Location driverCurrentLocation = null;
    /**
     * Left empty when no order details are stored, so callClient then does nothing.
     */
    private String clientPhone = "";
    private OrderDetails orderDetails;
    private String orderId = "";
    /**
     * Stays null when neither location permission was held in onCreate, so onDestroy stops the
     * service only if it was started.
     */
    private Intent serviceIntent;
    // Which request a token refresh repeats: the order location, or else the reached-client update.
    private boolean repeatOrderLocation = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_started);
        // This dialog is dismissed in onMapReady, whether or not the map or permission is
        // available.
        MyProgressDialog.showProgressDialog(this, getString(R.string.loading));

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapfragment);
        mapFragment.getMapAsync(this);

        sessionMgr = new SessionManager(this);

        // Order details are kept in the session as a JSON string; an empty string means no order,
        // leaving the phone and order id empty.
        if (!sessionMgr.getOrderDetails().isEmpty()) {
            Gson gson = new Gson();
            orderDetails = gson.fromJson(sessionMgr.getOrderDetails(), OrderDetails.class);
            clientPhone = orderDetails.getClient_phone();
            orderId = orderDetails.getOrder_id();
        }

        initViews();

        // These actions are handled by the receiver below, which only listens while the activity
        // is resumed.
        filter = new IntentFilter();
        filter.addAction("io.ralvobex.navcode.refreshtoken");
        filter.addAction("io.ralvobex.navcode.clientupdatedlocation");
        filter.addAction("io.ralvobex.navcode.ordercancelled");

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("io.ralvobex.navcode.refreshtoken")) {
                        // The flag is set by whichever response handler got errNum 1010, so the
                        // request that failed is the one repeated.
                        if (repeatOrderLocation) {
                            getOrderLocation();
                        } else {
                            reachedClientReq();
                        }
                    } else if (intent.getAction().equals("io.ralvobex.navcode.clientupdatedlocation")) {
                        System.out.println("RECEIVED BROADCAST CLIENT UPDATED LOCATION");
                        // The payload is the JSON of a ClientLocation under "pubnubmsg";
                        // broadcasts without it are ignored.
                        if (intent.getExtras() != null) {
                            if (intent.getExtras().getString("pubnubmsg") != null) {
                                System.out.println(intent.getExtras().getString("pubnubmsg"));
                                clientUpdatedLocPubnub(intent.getExtras().getString("pubnubmsg"));
                            }
                        }
                    } else if (intent.getAction().equals("io.ralvobex.navcode.ordercancelled")) {
                        // The dialog cannot be dismissed by back or an outside tap, so OK, which
                        // closes this screen, is the only way out.
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderStartedActivity.this);
                        alertDialogBuilder.setTitle(getResources().getString(R.string.alert));
                        alertDialogBuilder.setMessage(getString(R.string.order_cancelled_by_dispatcher));
                        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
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
            }
        };

        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Either permission is enough; with neither, no driver location is fetched here and the
        // location service is not started.
        if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                driverCurrentLocation = location;
                            }
                        }
                    });

            serviceIntent = new Intent(this, ClientLocationService.class);
            System.out.println("STARTING SERVICE");
            // From Android O a service started this way must call startForeground soon after it
            // starts.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent);
            } else {
                startService(serviceIntent);
            }
        }
    }

    /**
     * The button turns green to show navigation can now start; the map is redrawn and the location
     * saved to the session.
     */
    private void clientLocAvailable(ClientLocation clientLocation) {
        this.clientLoc = clientLocation;
        navigateButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        hasClientLocation = true;
        updateMap();
        updateSessionMgr();
    }

    /**
     * Same steps as clientLocAvailable, but the location is parsed from the broadcast's JSON
     * string.
     */
    private void clientUpdatedLocPubnub(String pubnubmsg) {
        Gson gson = new Gson();
        this.clientLoc = gson.fromJson(pubnubmsg, ClientLocation.class);
        navigateButton.setBackgroundColor(getResources().getColor(R.color.colorGreen));
        hasClientLocation = true;
        updateMap();
        updateSessionMgr();
    }

    private void updateSessionMgr() {
        sessionMgr.setClientLocation(clientLoc);
        sessionMgr.setHasClientLocation(true);
    }

    /**
     * Does nothing to the map until onMapReady has set mMap, though the caller still saves the
     * location. Clearing first removes the previous marker and line, so each update leaves one of
     * each. Zoom 13 centres on the client.
     */
    private void updateMap() {
        LatLng clientLatLng = new LatLng(clientLoc.getClientLat(), clientLoc.getClientLng());
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(clientLatLng, 13);

        if (mMap != null) {
            mMap.clear();
            mMap.addMarker(new MarkerOptions().position(clientLatLng).title("Client"));
            if (driverCurrentLocation != null) {
                mMap.addPolyline(new PolylineOptions().add(new LatLng(driverCurrentLocation.getLatitude(), driverCurrentLocation.getLongitude()),
                        clientLatLng)
                        .width(5)
                        .color(Color.RED));
            } else {
                // Without any location permission the method returns here, before animateCamera,
                // so the camera does not move to the client.
                if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                // The line is added later in this callback, after the camera animation below has
                // already started.
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                if (location != null) {
                                    driverCurrentLocation = location;
                                    mMap.addPolyline(new PolylineOptions().add(new LatLng(driverCurrentLocation.getLatitude(), driverCurrentLocation.getLongitude()),
                                            clientLatLng)
                                            .width(5)
                                            .color(Color.RED));
                                }
                            }
                        });
            }
            mMap.animateCamera(cameraUpdate);
        }
    }

    private void initViews() {
        navigateButton = findViewById(R.id.navigate_btn);
        // Method references route each button's clicks to the matching private handler.
        navigateButton.setOnClickListener(this::startNavigation);
        findViewById(R.id.reached_client_btn).setOnClickListener(this::reachedClient);
        findViewById(R.id.call_client_btn).setOnClickListener(this::callClient);
    }

    private void callClient(View view) {
        // Without CALL_PHONE permission this tap only asks for it, with request code 1000, and
        // places no call.
        if (!clientPhone.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + clientPhone));
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startActivity(intent);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 1000);
            }
        }
    }

    private void startNavigation(View view) {
        // Taps before any client location arrives do nothing. A zero latitude or longitude counts
        // as missing, e.g. lat 0.0 with lng 31.2 only logs a message.
        if (hasClientLocation) {
            if (clientLoc.getClientLat() != 0 && clientLoc.getClientLng() != 0) {
                // %s prints the doubles as Java formats them, e.g. 30.05 and 31.23 give
                // "google.navigation:q=30.05,31.23".
                Uri gmmIntentUri = Uri.parse(String.format("google.navigation:q=%s,%s",
                        clientLoc.getClientLat(),
                        clientLoc.getClientLng()));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                // resolveActivity returns null when no installed activity in that package can
                // handle the URI, so the route opens as a web URL instead.
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    //navigation through web
                    String intentUrl = "";
                    if (driverCurrentLocation != null) {
                        intentUrl = "http://maps.google.com/maps?saddr=" +
                                driverCurrentLocation.getLatitude() + "," +
                                driverCurrentLocation.getLongitude() +
                                "&daddr=" + clientLoc.getClientLat() + "," + clientLoc.getClientLng();
                    } else {
                        // With no start, the route starts where the phone is.
                        intentUrl = "http://maps.google.com/maps?daddr=" + clientLoc.getClientLat() + "," + clientLoc.getClientLng();
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUrl));
                    startActivity(intent);
                }
            } else {
                System.out.println("Location values are 0 !");
            }
        }
    }

    /**
     * A GET with an empty JSON body; the session token authorises it. The progress dialog is
     * dismissed in both callbacks.
     */
    private void getOrderLocation() {
        JSONObject jsonObject = new JSONObject();
        MyProgressDialog.showProgressDialog(this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.GET_ORDER_LOCATION,
                sessionMgr.getSessionToken(),
                OkHttp3Connection.Request_type.GET,
                jsonObject,
                new OkHttp3Connection.OkHttp3RequestCallback() {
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
     * errFlag 0 means success and 1 an error. org.json's get throws JSONException for a missing
     * key instead of returning null, so an answer without clientLocation ends in the catch below.
     */
    private void responseHandlerOrderDetails(String result) {
        System.out.println(result);
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                if (jsnResponse.get("clientLocation") != null && !jsnResponse.has("errCode")) {
                    Gson gson = new Gson();
                    ClientLocation clientLocation = gson.fromJson(jsnResponse.getJSONObject("clientLocation").toString(), ClientLocation.class);
                    clientLocAvailable(clientLocation);
                }
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                // The flag is set before the refresh so the refresh broadcast repeats this
                // location request.
                if (Integer.parseInt(jsnResponse.getString("errNum")) == 1010) {
                    repeatOrderLocation = true;
                    UtilityMethods.refreshToken(this, sessionMgr);
                }
                System.out.println("ERROR Getting Order Details : " + errorMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The update is sent only after the user confirms in the dialog.
     */
    private void reachedClient(View view) {
        MyAlertDialog.confirmAlert(this, getString(R.string.confirm), getString(R.string.are_you_sure), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                reachedClientReq();
            }
        });

    }

    private void reachedClientReq() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The body becomes {"status":2,"app_status":3}.
            jsonObject.put("status", STATUS);
            jsonObject.put("app_status", APP_STATUS);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        MyProgressDialog.showProgressDialog(this, getString(R.string.loading));
        OkHttp3Connection.doOkHttp3Connection(Endpoints.UPDATE_ORDER_STATUS,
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
                // Finishing removes this screen from the back stack once the server accepts the
                // update.
                startActivity(new Intent(OrderStartedActivity.this, ReachedClientActivity.class));
                finish();
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                if (Integer.parseInt(jsnResponse.getString("errNum")) == 1010) {
                    // False makes the refresh broadcast repeat the reached-client update rather
                    // than the location request.
                    repeatOrderLocation = false;
                    UtilityMethods.refreshToken(this, sessionMgr);
                }
                System.out.println("ERROR STARTED DELIVERY : " + errorMsg);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Dismisses the dialog shown in onCreate.
        MyProgressDialog.dismissProgressDialog();

        if (googleMap != null) {
            mMap = googleMap;
            mMap.getUiSettings().isZoomGesturesEnabled();
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            if (ActivityCompat.checkSelfPermission(this, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(this, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // The location is fetched only with permission; without it the map shows no client
                // marker from this call.
                mMap.setMyLocationEnabled(true);
                getOrderLocation();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiver != null) {
            // Matches the registration in onResume, so broadcasts sent while paused are not
            // handled here.
            unregisterReceiver(receiver);
        }
        sessionMgr.setIsInBackground(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (receiver != null && filter != null) {
            // From Android 13 the receiver is registered as not exported, so only this app's
            // broadcasts reach it; before that, senders must hold the app's C2D_MESSAGE
            // permission.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(receiver, filter, io.ralvobex.navcode.Manifest.permission.C2D_MESSAGE, null);
            }
        }
        // Runs on every resume, so the client location is fetched again each time the screen comes
        // back; before the map is ready, updateMap skips drawing but the location is still saved.
        getOrderLocation();

    }

    /**
     * getPackageInfo with flags 0 throws NameNotFoundException when the package is not installed,
     * which is mapped to false.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
