/*
 * Tests the live-location paths over PubNub, with a MockWebServer acting as the PubNub origin.
 * startPubnub installs a dispatcher that behaves as follows: it accepts publishes, answers
 * handshake subscribes with timetoken 1, holds the long-poll on order 41's channel behind the
 * order41Message latch, and leaves other long-polls hanging. It then points the app at the server
 * and stores the keys and driver id. request reads recorded requests until one matches a prefix.
 * stopPubnub opens the latch before stopping the client and server, so no dispatcher thread stays
 * blocked.
 */
package io.ralvobex.navcode;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonParser;
import com.pubnub.api.models.consumer.pubsub.PNMessageResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.URLDecoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.ralvobex.navcode.Activities.OrderStartedActivity;
import io.ralvobex.navcode.Utility.ClientLocationPubNubSubscriber;
import io.ralvobex.navcode.Utility.ClientLocationPubnub;
import io.ralvobex.navcode.Utility.ClientLocationService;
import io.ralvobex.navcode.Utility.MyService;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Over PubNub: the driver's fixes published, the customer's location followed. */
public class LiveLocationTest extends AppTest {

    /**
     * Receives the PubNub HTTP calls once its host and port are set as the navcode.pubnub.origin
     * property.
     */
    private final MockWebServer pubnub = new MockWebServer();
    /** Holds back the customer location that PubNub sends on order 41's channel. */
    private final CountDownLatch order41Message = new CountDownLatch(1);

    private void startPubnub() throws Exception {
        pubnub.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // A publish gets a success array, so the publisher sees its message as sent.
                if (request.getPath().startsWith("/publish/")) return new MockResponse().setBody("[1,\"Sent\",\"1\"]");
                // A tt=0 subscribe is the handshake. It gets timetoken 1 and no messages, so the
                // client goes on to a long-poll with that timetoken.
                if (request.getPath().contains("tt=0")) return new MockResponse().setBody("{\"t\":{\"t\":\"1\",\"r\":1},\"m\":[]}");
                // Order 41's long-poll waits up to 10 seconds on the latch, then delivers one
                // message with the customer at 30.5,36.5. The third test uses it to send a message
                // on an ended order's channel.
                if (request.getPath().startsWith("/v2/subscribe/sk/navcode_order_41/")) {
                    try {
                        order41Message.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                    return new MockResponse().setBody("{\"t\":{\"t\":\"2\",\"r\":1},\"m\":[{\"a\":\"1\",\"f\":0,\"p\":{\"t\":\"2\",\"r\":1},"
                            + "\"k\":\"sk\",\"c\":\"navcode_order_41\",\"b\":\"navcode_order_41\",\"d\":{\"action\":1,\"data\":{\"custLat\":30.5,\"custLng\":36.5}}}]}");
                }
                // Other long-polls never answer, which keeps the subscribe loop parked without
                // messages.
                if (request.getPath().startsWith("/v2/subscribe/")) return new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE);
                // Anything else, such as presence calls, gets a generic OK.
                return new MockResponse().setBody("{\"status\":200,\"message\":\"OK\",\"service\":\"Presence\"}");
            }
        });
        pubnub.start();
        // The property is cleared again in stopPubnub.
        System.setProperty("navcode.pubnub.origin", pubnub.getHostName() + ":" + pubnub.getPort());
        session().edit().putString("pubnubPublishKey", "pk").putString("pubnubSubscribeKey", "sk").putString("driverId", "d7").apply();
    }

    /**
     * Skips handshakes and other unrelated requests, waiting up to 5 seconds for each one. If
     * nothing arrives in time, the search ends with an AssertionError.
     */
    private RecordedRequest request(String pathStart) throws Exception {
        for (RecordedRequest r; (r = pubnub.takeRequest(5, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().startsWith(pathStart)) return r;
        }
        throw new AssertionError("no request to " + pathStart);
    }

    @After
    public void stopPubnub() throws Exception {
        // Opened first so a dispatcher thread still waiting on order 41 returns before the server
        // shuts down.
        order41Message.countDown();
        ClientLocationPubnub.getInstance(RuntimeEnvironment.getApplication()).stopPubnub();
        System.clearProperty("navcode.pubnub.origin");
        pubnub.shutdown();
    }

    @Test
    public void onlineDriverPublishesEachFixOnTheLiveTrackingChannel() throws Exception {
        startPubnub();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.95);
        fix.setLongitude(35.91);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        // Idling the main looper delivers the simulated location to the service's listener, which
        // lets the publish go out.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // The message travels URL-encoded as the last path segment, as in
        // /publish/pk/sk/0/navcodelivetrack/0/<json>. The query string is cut off first.
        String path = request("/publish/").getPath().split("\\?")[0];
        assertTrue(path, path.startsWith("/publish/pk/sk/0/navcodelivetrack/0/"));
        JSONObject message = new JSONObject(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "UTF-8"));
        assertEquals("d7", message.getString("driverId"));
        assertEquals(31.95, message.getDouble("latitude"), 1e-9);
        assertEquals(35.91, message.getDouble("longitude"), 1e-9);

        // Destroying the service must also remove its location listener.
        service.destroy();
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void customerLocationOnTheOrderChannelMovesTheClientMarker() throws Exception {
        startPubnub();
        OrderStartedActivity activity = OrderFlowTest.orderStarted();
        Intent serviceIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ClientLocationService.class, serviceIntent).create().startCommand(0, 1);
        // The first subscribe with this key must be the handshake, with timetoken 0, on order 42's
        // channel.
        assertTrue(request("/v2/subscribe/sk/").getPath().startsWith("/v2/subscribe/sk/navcode_order_42/0"));

        inForeground(true);
        PNMessageResult message = PNMessageResult.builder().channel("navcode_order_42")
                .message(new JsonParser().parse("{\"action\":1,\"data\":{\"custLat\":31.97,\"custLng\":35.88}}")).build();
        // The message goes straight to the subscriber callback rather than through the server. The
        // first argument, the PubNub client, is null.
        new ClientLocationPubNubSubscriber(RuntimeEnvironment.getApplication()).message(null, message);
        until(() -> OrderFlowTest.map(activity).contains("Marker Client at 31.97,35.88"));
    }

    @Test
    public void anEndedOrdersChannelDoesNotMoveTheNextOrdersClient() throws Exception {
        startPubnub();
        // Order 41 is stored so the service subscribes to its channel. Destroying the service
        // right after ends that order's tracking.
        session().edit().putString("orderDetails", OrderFlowTest.ORDER.replace("\"42\"", "\"41\"")).apply();
        Robolectric.buildService(ClientLocationService.class).create().startCommand(0, 1).destroy();

        OrderStartedActivity activity = OrderFlowTest.orderStarted();
        inForeground(true);
        // Releasing the held long-poll delivers 30.5,36.5 on order 41's channel while order 42 is
        // on screen.
        order41Message.countDown();
        // After two settle passes, the marker must still be at getorderlocation's 31.95,35.91.
        settle();
        settle();
        assertTrue(OrderFlowTest.map(activity), OrderFlowTest.map(activity).contains("Marker Client at 31.95,35.91"));
    }
}
