/*
 * Tests order offers delivered through the FCM service. push builds an Intent from key-value
 * pairs, starts the service with it and idles the main looper. offer pushes with BaseActivity in
 * the foreground and returns the OrderPopUp that is shown. answer presses a pop-up button, accepts
 * the confirm dialog and waits for the pop-up to close. The tests cover foreground and background
 * offers, accepting, an order already taken, rejecting, the countdown and back, plus the FCM token
 * refresh.
 */
package io.ralvobex.navcode;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import io.ralvobex.navcode.Activities.BaseActivity;
import io.ralvobex.navcode.Activities.DoubleOrderActivity;
import io.ralvobex.navcode.Activities.OrderAcceptedActivity;
import io.ralvobex.navcode.Activities.OrderPopUp;
import io.ralvobex.navcode.PushNotification.MyFirebaseInstanceIDService;
import io.ralvobex.navcode.PushNotification.MyFirebaseMessagingService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Order offers pushed by FCM, accepting, rejecting, the countdown; token refresh. */
public class OrderOfferTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static void push(String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFirebaseMessagingService.class);
        // Arguments pair up as key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An offer pushed while BaseActivity is on screen; returns its pop-up. */
    private OrderPopUp offer(String orderId, String secondOrder) {
        inForeground(true);
        Robolectric.setupActivity(BaseActivity.class);
        // Action "1" is an offer. The timeout is in milliseconds, so 30000 gives the 30 seconds
        // the other tests rely on. secondOrder "1" marks an offer for a second order.
        push("action", "1", "orderId", orderId, "timeout", "30000", "secondOrder", secondOrder);
        Dialog popUp = ShadowDialog.getLatestDialog();
        assertTrue(popUp instanceof OrderPopUp && popUp.isShowing());
        return (OrderPopUp) popUp;
    }

    private boolean vibrating() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    /** Presses a pop-up button, confirms, and waits for the pop-up to close. */
    private static void answer(OrderPopUp popUp, int button) {
        popUp.findViewById(button).performClick();
        confirm();
        until(() -> !popUp.isShowing());
    }

    @Test
    public void foregroundOfferShowsTheCountdownPopUp() {
        OrderPopUp popUp = offer("1001", "0");
        // The display starts at 29, one below the 30 seconds of the timeout.
        assertEquals("29", ((android.widget.TextView) popUp.findViewById(R.id.count_down_txt)).getText().toString());
    }

    @Test
    public void backgroundOfferOpensTheScreenWithTheOffer() {
        inForeground(false);
        push("action", "1", "orderId", "1001", "timeout", "30000", "secondOrder", "0");
        // In the background, the offer opens BaseActivity with orderId and with the timeout as
        // timeoutTime. It lifts the keyguard until the 30 seconds run out.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1001", opened.getStringExtra("orderId"));
        assertEquals("30000", opened.getStringExtra("timeoutTime"));
        assertFalse(keyguardEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue("the lock screen is back once the offer times out", keyguardEnabled());

        // A second-order offer in the background opens OrderAcceptedActivity instead, with
        // secondOrder "1".
        push("action", "1", "orderId", "1002", "timeout", "30000", "secondOrder", "1");
        opened = shadowOf(app).getNextStartedActivity();
        assertEquals(OrderAcceptedActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("1", opened.getStringExtra("secondOrder"));

        // That intent, retargeted at BaseActivity, must still show the pop-up once the screen is
        // set up.
        Robolectric.buildActivity(BaseActivity.class, opened.setClass(app, BaseActivity.class)).setup();
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof OrderPopUp && d.isShowing()));
    }

    @Test
    public void acceptingOpensTheOrderOrTheSecondOrderScreen() throws Exception {
        // A single offer leads to the order screen; a second-order offer leads to the double-order
        // screen.
        answer(offer("1001", "0"), R.id.accept_btn);
        assertEquals("1001", sent("driver/acceptorder").getString("orderId"));
        assertEquals(OrderAcceptedActivity.class.getName(), nextActivity());

        answer(offer("1002", "1"), R.id.accept_btn);
        assertEquals(DoubleOrderActivity.class.getName(), nextActivity());
    }

    @Test
    public void orderHeldByAnotherDriverShowsAlreadyAssigned() {
        // errCode 201 marks an order held by another driver. The test expects the already-assigned
        // dialog and no next screen.
        reply("driver/acceptorder", "{\"errFlag\":1,\"errNum\":\"201\",\"errCode\":201,\"errMsg\":\"taken\"}");
        OrderPopUp popUp = offer("1001", "0");
        answer(popUp, R.id.accept_btn);
        assertEquals(popUp.getContext().getString(R.string.order_already_assigned), shadowOf(dialog()).getMessage().toString());
        assertNull(nextActivity());
    }

    @Test
    public void rejectingSendsAndCloses() throws Exception {
        answer(offer("1003", "0"), R.id.reject_btn);
        assertEquals("1003", sent("driver/rejectorder").getString("orderId"));
    }

    @Test
    public void countdownEndClosesWithoutARequest() {
        OrderPopUp popUp = offer("1003", "0");
        // 31 seconds pass the 30-second timeout. The pop-up closes by itself, sends neither accept
        // nor reject, and stops the vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertFalse(popUp.isShowing());
        settle();
        assertEquals(0, count("driver/acceptorder") + count("driver/rejectorder"));
        assertFalse("vibration ends with the pop-up", vibrating());
    }

    @Test
    public void backClosesThePopUpWithItsSoundAndVibration() {
        OrderPopUp popUp = offer("1003", "0");
        // The private field mp is read so its player can be checked in state END after back.
        MediaPlayer sound = ReflectionHelpers.getField(popUp, "mp");
        popUp.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popUp.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
        assertFalse(vibrating());
    }

    @Test
    public void tokenRefreshIsPostedToTheBackend() throws Exception {
        session().edit().putString("sessionToken", "s1").apply();
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().startCommand(0, 1);
        // The posted token must be the one FirebaseInstanceId returns, and the request must carry
        // the stored session token.
        String token = com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, sent("driver/refreshfcmtoken").getString("refreshed_token"));
        assertEquals("s1", requests.get(requests.size() - 1)[2]);
    }
}
