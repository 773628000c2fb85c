/*
 * Keeps a process-wide Intent for starting MyService, along with the application context needed to
 * rebuild it. onCreate fills both; killedService clears the intent, and the next
 * getMyServiceInstance call builds a new one from the saved context.
 */
package io.ralvobex.navcode.Utility;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ApplicationController extends Application {

    private static Intent serviceIntent = null;
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("ApplicationController", " onCreate: ");
        serviceIntent = new Intent(this, MyService.class);
        context = getApplicationContext();
    }


    public static Intent getMyServiceInstance() {
        // Works only after onCreate has stored the context.
        if(serviceIntent == null) {
            serviceIntent = new Intent(context, MyService.class);
        }
        return serviceIntent;
    }

    public static void killedService() {
        serviceIntent = null;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        System.out.println("APPLICATION CONTROLLER TERMINATING");
        Log.i("ApplicationController", " onTerminate: ");
    }

}
