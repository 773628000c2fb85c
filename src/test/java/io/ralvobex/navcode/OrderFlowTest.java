/*
 * Tests the order screens from acceptance to the end of delivery. Each screen is fed by per-test
 * backend replies and by the order JSON kept in the session under orderDetails. orderStarted
 * stores order 42, answers getorderlocation with the client at 31.95,35.91, and waits until map
 * shows that marker; LiveLocationTest reuses both. The tests follow each button through its
 * confirm dialog, the status it sends and the screen that opens next. They also cover navigation,
 * the cancel push and a repeat after an expired session.
 */
package io.ralvobex.navcode;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import io.ralvobex.navcode.Activities.BaseActivity;
import io.ralvobex.navcode.Activities.DoubleOrderActivity;
import io.ralvobex.navcode.Activities.OrderAcceptedActivity;
import io.ralvobex.navcode.Activities.OrderStartedActivity;
import io.ralvobex.navcode.Activities.ReachedClientActivity;
import io.ralvobex.navcode.PushNotification.MyFirebaseMessagingService;
import io.ralvobex.navcode.Utility.ClientLocationService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An accepted order, two orders, the order under way, at the client, cancelled. */
public class OrderFlowTest extends AppTest {

    /**
     * Package-visible so other test classes can store it. Replacing "\"42\"" makes order 41,
     * because only order_id is quoted exactly like that; "m42" is left alone.
     */
    static final String ORDER = "{\"order_id\":\"42\",\"order_id_mongo\":\"m42\",\"client_name\":\"Lina\",\"client_phone\":\"0781112233\","
            + "\"order_amount\":\"12.50\",\"delivery_fee\":\"1.50\",\"total_amount\":\"14.00\",\"pick_up_branch\":\"Abdoun\"}";
    /**
     * Only ids and client fields, enough for the right half of the double-order screen.
     */
    private static final String ORDER_2 = "{\"order_id\":\"43\",\"order_id_mongo\":\"m43\",\"client_name\":\"Omar\",\"client_phone\":\"0772223344\"}";

    private final Application app = RuntimeEnvironment.getApplication();

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String map(OrderStartedActivity activity) {
        // The map fragment's view is read as a TextView, so marker placement is checked by text
        // such as "Marker Client at 31.95,35.91".
        return ((TextView) activity.getSupportFragmentManager().findFragmentById(R.id.mapfragment).getView()).getText().toString();
    }

    /** OrderStartedActivity for order 42, with the client at 31.95,35.91 per getorderlocation. */
    static OrderStartedActivity orderStarted() {
        session().edit().putString("orderDetails", ORDER).apply();
        reply("driver/getorderlocation", "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"clientLocation\":{\"custLat\":31.95,\"custLng\":35.91}}");
        OrderStartedActivity activity = Robolectric.setupActivity(OrderStartedActivity.class);
        // Waits until the location reply has reached the map, so callers start with the client
        // marker placed.
        until(() -> map(activity).contains("Marker Client at 31.95,35.91"));
        return activity;
    }

    @Test
    public void acceptedOrderIsShownAndDeliveryStarts() throws Exception {
        reply("driver/orderdetails", ok("\"orderDetails\":" + ORDER));
        OrderAcceptedActivity activity = Robolectric.setupActivity(OrderAcceptedActivity.class);
        until(() -> text(activity, R.id.pick_up_branch_txt).equals("Abdoun"));
        assertEquals("Lina", text(activity, R.id.client_name_txt));
        assertEquals("14.00", text(activity, R.id.total_amount_txt));
        assertTrue(session().getString("orderDetails", "").contains("\"order_id\":\"42\""));

        activity.findViewById(R.id.start_delivery_btn).performClick();
        // The confirm dialog must be accepted before the status update goes out.
        confirm();
        // Starting delivery sends status 2 with app_status 2. Reaching the client sends app_status
        // 3, and ending the order sends status 3 with app_status 4.
        assertEquals(2, sent("driver/updateorderstatus").getInt("status"));
        assertEquals(2, sent("driver/updateorderstatus").getInt("app_status"));
        until(activity::isFinishing);
        assertEquals(OrderStartedActivity.class.getName(), nextActivity());
    }

    @Test
    public void twoOrdersFillBothHalvesAndStartTheChosenOne() throws Exception {
        reply("driver/doubleorderdetails", ok("\"orderDetails\":" + ORDER + ",\"orderDetails2\":" + ORDER_2));
        DoubleOrderActivity activity = Robolectric.setupActivity(DoubleOrderActivity.class);
        until(() -> text(activity, R.id.client_name_txt_2).equals("Omar"));
        assertEquals("Lina", text(activity, R.id.client_name_txt));

        // The second half's button starts order 43, sent by its mongo id m43. Order 43 then
        // replaces 42 in the session.
        activity.findViewById(R.id.start_delivery_btn_2).performClick();
        confirm();
        assertEquals("m43", sent("driver/updateorderstatus").getString("order_id"));
        until(activity::isFinishing);
        assertEquals(OrderStartedActivity.class.getName(), nextActivity());
        assertTrue(session().getString("orderDetails", "").contains("\"order_id\":\"43\""));
    }

    @Test
    public void orderUnderWayShowsTheClientCallsAndReachesThem() throws Exception {
        OrderStartedActivity activity = orderStarted();
        // Opening the order-under-way screen must start the client location service.
        assertEquals(ClientLocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        activity.findViewById(R.id.call_client_btn).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call is placed directly with ACTION_CALL to the phone taken from the order JSON.
        assertEquals("tel:0781112233", call.getDataString());

        activity.findViewById(R.id.reached_client_btn).performClick();
        confirm();
        assertEquals(3, sent("driver/updateorderstatus").getInt("app_status"));
        until(activity::isFinishing);
        assertEquals(ReachedClientActivity.class.getName(), nextActivity());
    }

    @Test
    public void loadingShowsOnTheNewScreenAfterTheOldOneWentAwayLoading() {
        session().edit().putString("orderDetails", ORDER).apply();
        // A first screen is created and destroyed while it is still loading. The new screen must
        // then show its own progress dialog.
        Robolectric.buildActivity(OrderStartedActivity.class).create().destroy();
        OrderStartedActivity activity = Robolectric.buildActivity(OrderStartedActivity.class).create().get();
        android.app.Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // The dialog's context must wrap the new activity, not the destroyed one.
        assertSame(activity, ((ContextWrapper) loading.getContext()).getBaseContext());
    }

    @Test
    public void navigationUsesTheMapsAppWhenThereElseTheWebRoute() {
        OrderStartedActivity activity = orderStarted();
        // With nothing handling google.navigation, the button falls back to the web route, with
        // daddr set to the client's location.
        activity.findViewById(R.id.navigate_btn).performClick();
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://maps.google.com/maps?daddr=31.95,35.91", web.getDataString());

        // Registers a maps activity for google.navigation VIEW intents in the default category.
        // After that, the second press must target its package with q set to the same coordinates.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("google.navigation");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        activity.findViewById(R.id.navigate_btn).performClick();
        Intent navigation = shadowOf(app).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
        assertEquals(Uri.parse("google.navigation:q=31.95,35.91"), navigation.getData());
    }

    @Test
    public void atTheClientTheOrderIsShownAndEnded() throws Exception {
        session().edit().putString("orderDetails", ORDER).apply();
        ReachedClientActivity activity = Robolectric.setupActivity(ReachedClientActivity.class);
        assertEquals("42", text(activity, R.id.order_id_txt));
        activity.findViewById(R.id.call_client_btn).performClick();
        assertEquals("tel:0781112233", shadowOf(app).getNextStartedActivity().getDataString());

        activity.findViewById(R.id.end_order_btn).performClick();
        confirm();
        assertEquals(3, sent("driver/updateorderstatus").getInt("status"));
        assertEquals(4, sent("driver/updateorderstatus").getInt("app_status"));
        until(activity::isFinishing);
        assertEquals(BaseActivity.class.getName(), nextActivity());
        // orderDetails is emptied, not removed: the "x" default would show if the key were gone.
        assertEquals("", session().getString("orderDetails", "x"));
    }

    @Test
    public void cancelledOrderNotifiesAndTheOrderScreenCloses() {
        OrderStartedActivity activity = orderStarted();
        // Action "2" is the cancel push.
        Intent push = new Intent(app, MyFirebaseMessagingService.class).putExtra("action", "2");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // One notification is posted, and the keyguard is lifted.
        assertEquals(1, shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size());
        assertFalse(keyguardEnabled());
        // Five seconds of looper time must bring the keyguard back.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
        assertTrue("the lock screen is back when the wake lock ends", keyguardEnabled());
        // The open order screen shows the cancelled-by-dispatcher dialog, and confirming it
        // finishes the screen.
        assertEquals(activity.getString(R.string.order_cancelled_by_dispatcher), shadowOf(dialog()).getMessage().toString());
        confirm();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void expiredSessionOnAnOrderScreenRepeatsAfterTheRefresh() {
        // The first orderdetails reply is the expired-session answer, and the second is the order.
        // The last request must carry the refreshed token, which shows the call was repeated after
        // the refresh.
        reply("driver/orderdetails", EXPIRED, ok("\"orderDetails\":" + ORDER));
        reply("driver/refreshtoken", ok("\"sessiontoken\":\"fresh\""));
        ActivityController<OrderAcceptedActivity> controller = Robolectric.buildActivity(OrderAcceptedActivity.class).setup();
        until(() -> text(controller.get(), R.id.client_name_txt).equals("Lina"));
        assertEquals("fresh", requests.get(requests.size() - 1)[2]);

        // The same for getorderlocation. The expired answer must not be taken as success there, so
        // no status update may go out.
        reply("driver/getorderlocation", EXPIRED, "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\",\"clientLocation\":{\"custLat\":31.95,\"custLng\":35.91}}");
        session().edit().putString("orderDetails", ORDER).apply();
        OrderStartedActivity started = Robolectric.setupActivity(OrderStartedActivity.class);
        until(() -> map(started).contains("Marker Client at 31.95,35.91"));
        settle();
        assertEquals("an expired location request is no reached-client report", 0, count("driver/updateorderstatus"));
    }
}
