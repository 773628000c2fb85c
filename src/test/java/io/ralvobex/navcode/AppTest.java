/*
 * Gives every Robolectric test one shared MockWebServer that stands in for the backend, plus
 * helpers to script replies, read what was sent and pump the main looper. The server starts when
 * the class loads, before any test touches Endpoints. Its dispatcher records each request and
 * answers from a queue kept per path. Because OkHttp3Connection posts its callbacks to the main
 * looper, tests must call until, settle or confirm before replies reach the screens.
 */
package io.ralvobex.navcode;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import io.ralvobex.navcode.Utility.MyProgressDialog;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: one MockWebServer plays the backend at navcode.api for the whole run
 * (Endpoints reads the property once), answering each route with what the test set, or with a
 * plain success.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * This is the shape of a success reply; ok() builds the same with extra fields.
     */
    protected static final String OK = "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"ok\"}";
    /**
     * This is a reply with errNum 1010, which the screens answer by refreshing the token and
     * repeating the request.
     */
    protected static final String EXPIRED = "{\"errFlag\":1,\"errNum\":1010,\"errMsg\":\"expired\"}";

    /**
     * The map is keyed by full path, such as /api/driver/status. It is concurrent because the
     * dispatcher runs on MockWebServer's thread while tests write to it.
     */
    private static final Map<String, List<String>> replies = new ConcurrentHashMap<>();
    /** Each request as {path, body, authorization header}. */
    protected static final List<String[]> requests = new CopyOnWriteArrayList<>();
    /**
     * The server is static, so it starts once when the class loads and keeps serving every test in
     * the run.
     */
    private static final MockWebServer server = startServer();

    private static MockWebServer startServer() {
        MockWebServer mock = new MockWebServer();
        mock.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Each request is recorded before its reply is chosen, so count sees it even when
                // the route has no script.
                requests.add(new String[]{request.getPath(), request.getBody().readUtf8(), request.getHeader("authorization")});
                List<String> queued = replies.get(request.getPath());
                // With no script the answer is OK; with one body left, that body repeats;
                // otherwise the first body is removed. For example, reply("driver/status",
                // EXPIRED, OK) answers EXPIRED once and OK for every later call.
                String body = queued == null || queued.isEmpty() ? OK : queued.size() == 1 ? queued.get(0) : queued.remove(0);
                return new MockResponse().setBody(body);
            }
        });
        try {
            mock.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        // The property must be set before Endpoints is first read, which holds because this runs
        // in a static initializer, before any test.
        System.setProperty("navcode.api", mock.url("/api/").toString());
        return mock;
    }

    @Before
    public void setUpPhone() {
        // The server and lists outlive each test, so stale requests and scripts must be dropped
        // here.
        requests.clear();
        replies.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK, "android.permission.DISABLE_KEYGUARD");
        // Ten minutes, so the pop-up's looping sound never wraps: Robolectric's player spins there.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
    }

    @After
    public void closeProgressDialog() {
        MyProgressDialog.dismissProgressDialog();
    }

    /** Replies, in turn, for a route such as "driver/login"; the last one repeats. */
    protected static void reply(String route, String... bodies) {
        // Each call makes a new list, which replaces any earlier script for the route.
        replies.put("/api/" + route, new CopyOnWriteArrayList<>(bodies));
    }

    protected static long count(String route) {
        return requests.stream().filter(r -> r[0].equals("/api/" + route)).count();
    }

    /** The body of the latest request to the route, once it has come. */
    protected static JSONObject sent(String route) throws Exception {
        until(() -> count(route) > 0);
        String body = "";
        for (String[] r : requests) {
            if (r[0].equals("/api/" + route)) body = r[1];
        }
        // A GET has an empty body, which is parsed as an empty object.
        return new JSONObject(body.isEmpty() ? "{}" : body);
    }

    /** Runs the main looper until the condition holds, while replies come in. */
    protected static void until(BooleanSupplier condition) {
        // The loop fails with "timed out" after five seconds. Idling before each check lets
        // callbacks that are already posted run first.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Lets in-flight replies arrive and be handled. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A last idle catches callbacks posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class name of the next activity the app started, or null. */
    protected static String nextActivity() {
        android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    protected static android.content.SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("navcode_session", 0);
    }

    protected static String ok(String fields) {
        return "{\"errFlag\":0,\"errNum\":0,\"errMsg\":\"\"," + fields + "}";
    }

    protected static void inForeground(boolean foreground) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // This becomes the only process Robolectric reports, so
        // UtilityMethods.isApplicationSentToBackground returns the opposite of foreground.
        android.app.ActivityManager.RunningAppProcessInfo process = new android.app.ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
        process.importance = foreground ? android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((android.app.ActivityManager) app.getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setProcesses(java.util.Collections.singletonList(process));
    }

    /** Whether the lock screen is on; the app's keyguard locks all share it. */
    protected static boolean keyguardEnabled() {
        android.app.KeyguardManager keyguard = (android.app.KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.KEYGUARD_SERVICE);
        return shadowOf(keyguard.newKeyguardLock("test")).isEnabled();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses OK on the showing alert. */
    protected static void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling after the click runs whatever the OK handler posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
