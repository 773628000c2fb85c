/*
 * Tests MainActivity's buttons and EnterPhoneActivity's phone form against the scripted backend.
 * Each request is checked by route and body through sent and count. A reply with errFlag 1 must
 * show its errMsg in an alert with the loading dialog gone. An EXPIRED reply must lead to
 * driver/refreshtoken and one repeat of the same route.
 */
package io.ralvobex.navcode;

import android.app.ProgressDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.ralvobex.navcode.Activities.EnterPhoneActivity;
import io.ralvobex.navcode.Activities.MainActivity;
import io.ralvobex.navcode.Activities.OrderStartedActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, the client's phone, and repeating after a token refresh. */
public class HomeTest extends AppTest {

    /**
     * This has the same shape as ok() with a sessiontoken field.
     */
    private static final String REFRESHED = "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"sessiontoken\":\"fresh\"}";

    private static EnterPhoneActivity enterPhone(String phone) {
        EnterPhoneActivity activity = Robolectric.setupActivity(EnterPhoneActivity.class);
        ((EditText) activity.findViewById(R.id.client_phone_txt)).setText(phone);
        activity.findViewById(R.id.confirm_btn).performClick();
        return activity;
    }

    @Test
    public void startOrderForAClientPhoneOpensTheOrder() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.start_order_btn).performClick();
        assertEquals(EnterPhoneActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        reply("driver/startorder", "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"orderId\":\"77\",\"navcodeOrderId\":\"N77\"}");
        // The spaces around the number are trimmed before sending, as the next assert checks.
        EnterPhoneActivity activity = enterPhone(" 0791234567 ");
        assertEquals("0791234567", sent("driver/startorder").getString("clientPhone"));
        until(activity::isFinishing);
        assertEquals(OrderStartedActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The orderId from the reply is stored in the session.
        assertEquals("77", session().getString("orderId", ""));
    }

    @Test
    public void startOrderErrorClosesTheLoadingAndSaysWhy() {
        // The first press gets a named error; the second gets a success with no order fields,
        // which must still end in start_order_failed.
        reply("driver/startorder", "{\"errFlag\":1,\"errNum\":5,\"errMsg\":\"Client unknown\"}", "{\"errFlag\":0}");
        EnterPhoneActivity activity = enterPhone("0791234567");
        until(() -> dialog() != null && "Client unknown".equals(shadowOf(dialog()).getMessage().toString()));
        assertFalse(loading());

        // This closes the error alert before the button is pressed again.
        confirm();
        activity.findViewById(R.id.confirm_btn).performClick();
        until(() -> activity.getString(R.string.start_order_failed).equals(shadowOf(dialog()).getMessage().toString()));
        assertFalse(loading());
    }

    private static boolean loading() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void clientPhoneRules() {
        // Empty input gets empty_phone and every other rejected value gets invalid_phone. The
        // final count of two shows that none of them sent a request.
        for (String phone : new String[]{"", "0761234567", "079123456", "061234567X"}) {
            EnterPhoneActivity activity = enterPhone(phone);
            String expected = activity.getString(phone.isEmpty() ? R.string.empty_phone : R.string.invalid_phone);
            assertEquals(expected, shadowOf(dialog()).getMessage().toString());
        }
        // Both numbers are accepted, so each posts one driver/startorder.
        enterPhone("061234567");
        enterPhone("4650000");
        until(() -> count("driver/startorder") == 2);
    }

    @Test
    public void reachedRestaurantAfterConfirm() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.reached_resto_btn).performClick();
        settle();
        // The button alone must not post; the request goes only after OK.
        assertEquals(0, count("driver/reachedrestaurant"));
        confirm();
        sent("driver/reachedrestaurant");
    }

    @Test
    public void expiredSessionRefreshesAndRepeatsTheRequest() throws Exception {
        // The tokens are seeded so the refresh request's body and header can be checked.
        session().edit()
                .putString("sessionToken", "old").putString("refreshToken", "r9").apply();
        // Both routes answer EXPIRED once, then succeed.
        reply("driver/reachedrestaurant", EXPIRED, OK);
        reply("driver/startorder", EXPIRED, "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"orderId\":\"5\",\"navcodeOrderId\":\"N5\"}");
        reply("driver/refreshtoken", REFRESHED);

        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.reached_resto_btn).performClick();
        confirm();
        until(() -> count("driver/reachedrestaurant") == 2);
        assertEquals("r9", sent("driver/refreshtoken").getString("refreshtoken"));
        // Index 2 holds the authorization header, so this checks that the repeated request carries
        // the refreshed token.
        assertEquals("fresh", requests.get(requests.size() - 1)[2]);

        EnterPhoneActivity activity = enterPhone("0781234567");
        until(() -> count("driver/startorder") == 2);
        // The second startorder reply carries an order, so the phone screen closes.
        until(activity::isFinishing);
    }
}
