/*
 * Runs one asynchronous OkHttp call against the backend and hands the reply body to a two-method
 * callback on the main thread. One static client serves every call, and each call gets a fresh
 * Handler on the main looper. The body is read and the response closed on OkHttp's thread before
 * anything is posted.
 */
package io.ralvobex.navcode.Utility;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends one JSON request to the backend with the session token in the authorization header. The
 * callback runs on the main thread.
 */
public class OkHttp3Connection {

    public enum Request_type {
        POST, GET
    }

    public interface OkHttp3RequestCallback {
        void onSuccess(String result);

        void onError(String error);
    }

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * A GET sends no body. A reply that is not 2xx, or no reply, goes to onError.
     */
    public static void doOkHttp3Connection(String url, String token, Request_type requestType, JSONObject json,
                                           OkHttp3RequestCallback callback) {
        // A null token is sent as an empty authorization header rather than left out.
        Request.Builder builder = new Request.Builder().url(url).header("authorization", token == null ? "" : token);
        if (requestType == Request_type.POST) {
            // POST needs a non-null json, and its text becomes the body.
            builder.post(RequestBody.create(JSON, json.toString()));
        } else {
            builder.get();
        }
        Handler mainHandler = new Handler(Looper.getMainLooper());
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures reach onError with the exception text, not a server body.
                mainHandler.post(() -> callback.onError(e.toString()));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body must be read here, off the main thread, because the response is closed
                // before the post.
                String body = response.body() == null ? "" : response.body().string();
                boolean ok = response.isSuccessful();
                response.close();
                mainHandler.post(() -> {
                    if (ok) {
                        callback.onSuccess(body);
                    } else {
                        callback.onError(body);
                    }
                });
            }
        });
    }
}
