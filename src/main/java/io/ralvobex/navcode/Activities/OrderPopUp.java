/*
 * Shows a dialog for an incoming order with a countdown, a looping sound and vibration, and lets
 * the user accept or reject it. The host activity constructs the dialog and shows it, and onCreate
 * then binds the buttons, starts the countdown and starts the alerts. Accept or reject first asks
 * for confirmation, then posts the orderId, and each response handler dismisses the dialog on
 * success. Dismissal always runs the listener that cancels the timer, releases the player and
 * stops vibration. When the countdown finishes, the dialog also dismisses itself.
 */
package io.ralvobex.navcode.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.ralvobex.navcode.R;
import io.ralvobex.navcode.Utility.Endpoints;
import io.ralvobex.navcode.Utility.MyAlertDialog;
import io.ralvobex.navcode.Utility.OkHttp3Connection;
import io.ralvobex.navcode.Utility.SessionManager;
import io.ralvobex.navcode.Utility.UtilityMethods;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderPopUp extends Dialog {
    public Activity activity;
    private String orderId;
    /**
     * Length of the countdown in milliseconds, as passed to CountDownTimer; the vibration duration
     * is also derived from it.
     */
    private int timeout;
    private SessionManager sessionMgr;
    private TextView countDownTxt;
    private ProgressBar pBarCircularTimer;
    private CountDownTimer countDownTimer;
    MediaPlayer mp;
    Vibrator vibrator;
    /**
     * Decides which screen opens after a successful accept.
     */
    private boolean isSecondOrder = false;

    /**
     * Only the fields and the session are set here; the views, the timer and the sound start
     * later, in onCreate, once the dialog is shown.
     */
    public OrderPopUp(Activity activity, String orderId, int timeout, boolean isSecondOrder) {
        super(activity);
        this.activity = activity;
        this.orderId = orderId;
        this.timeout = timeout;
        this.isSecondOrder = isSecondOrder;
        sessionMgr = new SessionManager(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_order_pop_up);

        countDownTxt = findViewById(R.id.count_down_txt);
        pBarCircularTimer = findViewById(R.id.pBarCircularTimer);

        findViewById(R.id.accept_btn).setOnClickListener(this::acceptOrder);
        findViewById(R.id.reject_btn).setOnClickListener(this::rejectOrder);

        // Started before the sound, so ticks update the views bound just above.
        startTimeNewBooking(timeout);

        // The sound loops until accept, reject or the pop-up closing stops it.
        mp = MediaPlayer.create(activity, R.raw.uber_8x);
        mp.setLooping(true);
        mp.start();
        vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (vibrator != null) {
                // The vibration lasts timeout * 4 ms; for example, a 30000 ms timeout gives 120000
                // ms.
                vibrator.vibrate(VibrationEffect.createOneShot(timeout * 4, VibrationEffect.DEFAULT_AMPLITUDE));
            }
        } else {
            //deprecated in API 26
            if (vibrator != null) {
                vibrator.vibrate(timeout * 4);
            }
        }

        // However the pop-up closes (answered, timed out or Back), the countdown, the sound and the
        // vibration end with it.
        setOnDismissListener(dialog -> {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            if (mp != null) {
                mp.release();
                mp = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
        });
    }

    /**
     * Click handler for the accept button: after confirmation it sends the request and stops the
     * sound and vibration straight away, before the response arrives.
     */
    private void acceptOrder(View view) {
        MyAlertDialog.confirmAlert(activity, activity.getResources().getString(R.string.confirm), activity.getResources().getString(R.string.are_you_sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        acceptOrder();
                        dialogInterface.dismiss();
                        if (mp != null) {
                            mp.stop();
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                    }
                });
    }

    /**
     * Posts the orderId to the accept endpoint; the empty onError means a failed request leaves
     * the pop-up open until the countdown ends or the user closes it.
     */
    private void acceptOrder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttp3Connection.doOkHttp3Connection(Endpoints.ACCEPT_ORDER, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("MainActivity", "onSuccess: " + result);
                responseHandler(result);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    private void responseHandler(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                // The flag passed in from the broadcast or launch intent picks DoubleOrderActivity
                // or OrderAcceptedActivity.
                if (isSecondOrder) {
                    activity.startActivity(new Intent(activity, DoubleOrderActivity.class));
                } else {
                    activity.startActivity(new Intent(activity, OrderAcceptedActivity.class));
                }
                dismiss();
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                // errCode is optional; 201 means another driver already has the order, so the user
                // is told and the pop-up closes.
                if (jsnResponse.has("errCode") && jsnResponse.getInt("errCode") == 201) {
                    MyAlertDialog.simpleAlert(activity, activity.getResources().getString(R.string.alert), activity.getString(R.string.order_already_assigned));
                    dismiss();
                }
                // Runs even after the 201 branch, so errNum is still read and 1010 still triggers
                // a token refresh.
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));
                if (errorNo == 1010) {
                    UtilityMethods.refreshToken(activity, sessionMgr);
                }
                System.out.println("ERROR STARTED DELIVERY : " + errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors acceptOrder but sends the request to the reject endpoint.
     */
    private void rejectOrder() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("orderId", orderId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkHttp3Connection.doOkHttp3Connection(Endpoints.REJECT_ORDER, sessionMgr.getSessionToken(), OkHttp3Connection.Request_type.POST, jsonObject, new OkHttp3Connection.OkHttp3RequestCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("MainActivity", "onSuccess: " + result);
                responseHandlerRejectOrder(result);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Success only closes the pop-up and opens no screen.
     */
    private void responseHandlerRejectOrder(String result) {
        try {
            JSONObject jsnResponse = new JSONObject(result);
            int errorFlag = jsnResponse.getInt("errFlag");
            if (errorFlag == 0) {
                dismiss();
            } else if (errorFlag == 1) {
                String errorMsg = jsnResponse.getString("errMsg");
                int errorNo = Integer.parseInt(jsnResponse.getString("errNum"));
                if (errorNo == 1010) {
                    UtilityMethods.refreshToken(activity, sessionMgr);
                }
                System.out.println("ERROR STARTED DELIVERY : " + errorMsg);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Click handler for the reject button, working the same way as the accept button.
     */
    private void rejectOrder(View view) {
        MyAlertDialog.confirmAlert(activity, activity.getResources().getString(R.string.confirm), activity.getResources().getString(R.string.are_you_sure),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        rejectOrder();
                        dialogInterface.dismiss();
                        if (mp != null) {
                            mp.stop();
                        }
                        if (vibrator != null) {
                            vibrator.cancel();
                        }
                    }
                });
    }

    /**
     * Ticks once per second; the bar and the text both show the whole seconds left.
     */
    private void startTimeNewBooking(long timeScheduled) {
        countDownTimer = new CountDownTimer(timeScheduled /*time to count down to*/, 1000 /*time interval*/) {
            public void onTick(long millisUntilFinished) {
                // Integer division drops the remainder, so 12400 ms left shows as 12.
                long secUntilFin = millisUntilFinished / 1000;
                int barVal = (int) secUntilFin;
                pBarCircularTimer.setProgress(barVal);
                countDownTxt.setText(String.valueOf(secUntilFin));
                // The colour alternates each second: even seconds are red and odd seconds are
                // light blue.
                if (secUntilFin % 2 == 0) {
                    countDownTxt.setTextColor(ContextCompat.getColor(activity, R.color.colorRed));
                } else {
                    countDownTxt.setTextColor(ContextCompat.getColor(activity, R.color.colorLightBlue));
                }
            }

            // The timer reference is cleared before dismiss, so the dismiss listener finds it null
            // and skips cancelling it.
            public void onFinish() {
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                    countDownTimer = null;
                }
                dismiss();
                mp.stop();
            }
        }.start();
    }
}
