/*
 * Drives BaseActivity through its exchanges with the server. The scripted driver/status reply
 * decides the buttons, the tracking and which order screen reopens. The online and offline buttons
 * post driver/changestatus and start or stop MyService, check-in posts the latest GPS fix, and GPS
 * provider changes post driver/gpsstatus. Each test scripts replies first, then builds the
 * activity with base(), which waits until its status request has been answered.
 */
package io.ralvobex.navcode;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.ralvobex.navcode.Activities.BaseActivity;
import io.ralvobex.navcode.Activities.DoubleOrderActivity;
import io.ralvobex.navcode.Activities.OrderAcceptedActivity;
import io.ralvobex.navcode.Activities.OrderStartedActivity;
import io.ralvobex.navcode.Activities.ReachedClientActivity;
import io.ralvobex.navcode.Utility.MyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** BaseActivity: online and offline, check-in, the status on resume, GPS changes. */
public class DriverStatusTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private BaseActivity base() {
        // Counting before setup lets base() be called several times in one test and still wait for
        // the new status request.
        int before = (int) count("driver/status");
        BaseActivity activity = Robolectric.setupActivity(BaseActivity.class);
        until(() -> count("driver/status") > before);
        // Settling lets the status reply, and any requests it triggers, finish before the test
        // acts.
        settle();
        return activity;
    }

    private LocationManager locationManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** A GPS fix at 31.95,35.91. */
    private void gpsFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        shadowOf(locationManager()).simulateLocation(fix);
    }

    @Test
    public void goingOnlineStartsTrackingAndOfflineStopsIt() throws Exception {
        reply("driver/status", ok("\"driverStatus\":0"));
        // The first changestatus answer confirms going online; the second, which then repeats,
        // confirms going offline.
        reply("driver/changestatus", ok("\"driverStatus\":1"), ok("\"driverStatus\":0"));
        BaseActivity activity = base();
        // A driverStatus of 0 must not start tracking on launch.
        assertNull(shadowOf(app).getNextStartedService());

        activity.findViewById(R.id.online_btn).performClick();
        confirm();
        // This request is sent only after OK is pressed on the confirmation dialog.
        assertEquals(1, sent("driver/changestatus").getInt("status"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        settle();

        activity.findViewById(R.id.offline_btn).performClick();
        confirm();
        // Waiting for the second request makes sent() read the offline request, not the earlier
        // online one.
        until(() -> count("driver/changestatus") == 2);
        assertEquals(0, sent("driver/changestatus").getInt("status"));
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void locationOffGivesAnAlertInsteadOfGoingOnline() {
        reply("driver/status", ok("\"driverStatus\":0"));
        BaseActivity activity = base();
        // Location is turned off after launch, so only the button's own check is tested.
        shadowOf(locationManager()).setLocationEnabled(false);
        activity.findViewById(R.id.online_btn).performClick();
        assertEquals(activity.getString(R.string.enable_location_to_checkin), shadowOf(dialog()).getMessage().toString());
        settle();
        // No request may follow the alert.
        assertEquals(0, count("driver/changestatus"));
    }

    @Test
    public void checkInSendsTheLatestFix() throws Exception {
        reply("driver/status", ok("\"driverStatus\":3"));
        BaseActivity activity = base();
        // The fix is fed after launch, and settle delivers it before the button is pressed.
        gpsFix();
        settle();

        activity.findViewById(R.id.check_in_btn).performClick();
        confirm();
        // The coordinates arrive as strings matching the fix 31.95,35.91.
        assertEquals("31.95", sent("driver/checkin").getString("latitude"));
        assertEquals("35.91", sent("driver/checkin").getString("longitude"));
        Button checkIn = activity.findViewById(R.id.check_in_btn);
        until(() -> checkIn.getText().toString().equals(activity.getString(R.string.checked_in)));
    }

    @Test
    public void locationGrantedAfterTheFirstLaunchFeedsTheCheckIn() throws Exception {
        reply("driver/status", ok("\"driverStatus\":3"));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The activity launches without location permission, which is granted across the pause and
        // resume. The fix below reaches the check-in only if the activity starts listening on
        // resume.
        shadowOf(app).denyPermissions(location);
        ActivityController<BaseActivity> controller = Robolectric.buildActivity(BaseActivity.class).setup();
        controller.pause();
        shadowOf(app).grantPermissions(location);
        controller.resume();
        gpsFix();
        settle();

        controller.get().findViewById(R.id.check_in_btn).performClick();
        confirm();
        assertEquals("31.95", sent("driver/checkin").getString("latitude"));
    }

    @Test
    public void statusOnResumeSetsButtonsOrReopensTheOrderScreen() {
        reply("driver/appversion", ok("\"locationRefreshInterval\":\"9\",\"pubnubPublishKey\":\"pk\",\"pubnubSubscribeKey\":\"sk\""));
        reply("driver/status", ok("\"driverStatus\":1"));
        BaseActivity online = base();
        assertEquals(online.getString(R.string.checked_in), ((Button) online.findViewById(R.id.check_in_btn)).getText().toString());
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals("9", session().getString("locationRefreshInterval", ""));
        assertEquals("sk", session().getString("pubnubSubscribeKey", ""));

        // The array is indexed by appStatus: 1 OrderAccepted, 2 OrderStarted, 3 ReachedClient, 6
        // DoubleOrder. The null slots are not tested.
        Class<?>[] screens = {null, OrderAcceptedActivity.class, OrderStartedActivity.class, ReachedClientActivity.class,
                null, null, DoubleOrderActivity.class};
        // Each pass relaunches with driverStatus 2 and a different appStatus, and expects the
        // matching screen to open.
        for (int appStatus : new int[]{1, 2, 3, 6}) {
            reply("driver/status", ok("\"driverStatus\":2,\"appStatus\":" + appStatus));
            base();
            assertEquals(screens[appStatus].getName(), nextActivity());
        }
        reply("driver/status", ok("\"driverStatus\":0"));
        // The list is cleared so services started by the earlier online launches do not fail the
        // null check below.
        shadowOf(app).clearStartedServices();
        base();
        assertNull(nextActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void gpsSwitchedOffAndOnIsReported() throws Exception {
        reply("driver/status", ok("\"driverStatus\":0"));
        base();
        // Turning GPS off posts status 0; turning it back on posts a second request with status 1.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(0, sent("driver/gpsstatus").getInt("status"));
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        until(() -> count("driver/gpsstatus") == 2);
        assertEquals(1, sent("driver/gpsstatus").getInt("status"));
    }

    @Test
    public void expiredStatusIsAskedAgainAfterTheRefresh() {
        // The first EXPIRED reply forces a token refresh; the repeated status request then gets
        // driverStatus 1.
        reply("driver/status", EXPIRED, ok("\"driverStatus\":1"));
        reply("driver/refreshtoken", ok("\"sessiontoken\":\"fresh\""));
        BaseActivity activity = base();
        until(() -> count("driver/status") == 2);
        // The new token from driver/refreshtoken replaces the stored one.
        assertEquals("fresh", session().getString("sessionToken", ""));
        until(() -> ((Button) activity.findViewById(R.id.check_in_btn)).getText().toString()
                .equals(activity.getString(R.string.checked_in)));
    }
}
