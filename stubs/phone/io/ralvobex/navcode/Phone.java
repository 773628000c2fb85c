// Stand-in for the phone: a Robolectric host that runs the app the way a user does. It grants the
// manifest's permissions, gives the media player media info, plays the system's part (starting and
// stopping the activities and services the app asks for, the GPS, FCM pushes), and takes typed
// commands from standard input. stubs/start runs it; surefire does not (it is no test).
package io.ralvobex.navcode;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Phone.ServiceCalls.class)
public class Phone {

    /** The app's service starts (true) and stops (false), in the order it made them. */
    private static final List<Map.Entry<Boolean, Intent>> serviceCalls = new ArrayList<>();

    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<String> outside = new ArrayList<>();
    private Application app;
    private final Set<Notification> notified = new HashSet<>();
    private int toastsShown;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        String[] permissions = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        // Every requested permission is granted before the app starts, unlike Android, where
        // dangerous permissions stay denied until the user accepts a runtime prompt.
        shadowOf(app).grantPermissions(permissions);
        // Ten minutes, so the pop-up's looping sound never wraps: Robolectric's player spins there.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        gps(true);

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        System.out.println("phone ready: open LoginActivity | RegistrationActivity | MainActivity");
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (line.equals("quit")) break;
            System.out.println("> " + line);
            try {
                command(line.split(" ", 3));
                settle(600);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            print();
        }
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "open":
                launch(new Intent(app, Class.forName("io.ralvobex.navcode.Activities." + words[1])));
                break;
            case "type":
                ((EditText) find(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                tap(words.length > 2 ? words[1] + " " + words[2] : words[1]);
                break;
            case "back":
                Dialog dialog = topDialog();
                if (dialog != null) dialog.onBackPressed();
                else if (!stack.isEmpty()) stack.peek().get().onBackPressed();
                break;
            case "gps":
                if (words[1].equals("on") || words[1].equals("off")) {
                    gps(words[1].equals("on"));
                } else {
                    Location fix = new Location(LocationManager.GPS_PROVIDER);
                    fix.setLatitude(Double.parseDouble(words[1]));
                    fix.setLongitude(Double.parseDouble(words[2]));
                    fix.setAccuracy(5);
                    fix.setTime(System.currentTimeMillis());
                    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
                }
                break;
            case "service":
                Intent intent = new Intent(app, Class.forName(serviceClass(words[1])));
                if (words.length > 2) {
                    for (String pair : words[2].split(" ")) {
                        String[] kv = pair.split("=", 2);
                        intent.putExtra(kv[0], kv[1]);
                    }
                }
                startService(intent);
                break;
            case "wait":
                settle((long) (Double.parseDouble(words[1]) * 1000));
                break;
            default:
                System.out.println("commands: open, type, tap, back, gps, service, wait, quit");
        }
    }

    private static String serviceClass(String name) {
        if (name.contains(".")) return name;
        return "io.ralvobex.navcode." + (name.startsWith("MyFirebase") ? "PushNotification." : "Utility.") + name;
    }

    private void gps(boolean on) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(on);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    /** Lets time pass in steps: network replies arrive, timers run, the system does its part. */
    private void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            system();
        } while (System.currentTimeMillis() < end);
    }

    /** Starts and stops what the app asked for, and keeps the process importance true. */
    private void system() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                launch(intent);
            } else {
                // Intents for other apps are only listed, never resolved, whereas Android starts a
                // matching app or throws ActivityNotFoundException when none matches.
                outside.add(intent.getAction() + " " + intent.getData() + (intent.getPackage() != null ? " (" + intent.getPackage() + ")" : ""));
            }
        }
        while (!serviceCalls.isEmpty()) {
            Map.Entry<Boolean, Intent> call = serviceCalls.remove(0);
            if (call.getKey()) {
                startService(call.getValue());
            } else {
                // The service is destroyed at once, even if something is bound to it, whereas
                // Android keeps a bound service running until its clients unbind.
                ServiceController<? extends Service> service = services.remove(call.getValue().getComponent().getClassName());
                if (service != null) service.destroy();
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                boolean wasTop = controller == stack.peek();
                stack.remove(controller);
                if (wasTop) controller.pause().stop();
                controller.destroy();
                if (wasTop && !stack.isEmpty()) stack.peek().restart().resume();
            }
        }
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), android.os.Process.myPid(), null);
        // Only foreground or cached is ever reported, unlike Android, which also has levels in
        // between, such as IMPORTANCE_VISIBLE or IMPORTANCE_SERVICE.
        process.importance = stack.isEmpty() ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private void launch(Intent intent) {
        // FLAG_ACTIVITY_CLEAR_TASK is the only flag read, so each other launch pushes a new
        // instance, unlike Android, which also honours flags such as FLAG_ACTIVITY_CLEAR_TOP and
        // SINGLE_TOP and manifest launch modes.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            if (!stack.isEmpty()) stack.peek().pause().stop();
            while (!stack.isEmpty()) stack.pop().destroy();
        } else if (!stack.isEmpty()) {
            stack.peek().pause().stop();
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            stack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> service = services.get(name);
        if (service == null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
                service = Robolectric.buildService(cls, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, service);
        }
        // Every start passes flags 0 and start id 1, unlike Android, which gives each start of a
        // running service a new, higher id.
        service.withIntent(intent).startCommand(0, 1);
        if (shadowOf(service.get()).isStoppedBySelf()) {
            services.remove(name).destroy();
        }
    }

    /** The top activity's last open dialog: a dialog lives in its activity's window. */
    private Dialog topDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0 && !stack.isEmpty(); i--) {
            Context owner = shown.get(i).getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) owner = ((ContextWrapper) owner).getBaseContext();
            if (shown.get(i).isShowing() && owner == stack.peek().get()) return shown.get(i);
        }
        return null;
    }

    private View find(String idName) {
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = topDialog();
        View behind = id != 0 && !stack.isEmpty() ? stack.peek().get().findViewById(id) : null;
        View view = dialog == null ? behind : id != 0 ? dialog.findViewById(id) : null;
        if (view == null && behind != null) throw new IllegalStateException(idName + " is behind the open dialog");
        if (view == null) throw new IllegalArgumentException("no view " + idName);
        return view;
    }

    private void tap(String target) {
        Dialog dialog = topDialog();
        if (dialog instanceof AlertDialog) {
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getText().toString().equalsIgnoreCase(target)) {
                    button.performClick();
                    return;
                }
            }
        }
        View root = dialog != null ? dialog.getWindow().getDecorView() : stack.isEmpty() ? null : stack.peek().get().getWindow().getDecorView();
        View byText = root == null ? null : findByText(root, target);
        (byText != null ? byText : find(target)).performClick();
    }

    private static View findByText(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equalsIgnoreCase(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private void print() {
        StringBuilder out = new StringBuilder();
        Activity top = stack.isEmpty() ? null : stack.peek().get();
        out.append("screen: ").append(top == null ? "(none: home screen)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) views(top.getWindow().getDecorView(), out);
        Dialog dialog = topDialog();
        if (dialog instanceof AlertDialog) {
            out.append("dialog: ").append(shadowOf((AlertDialog) dialog).getTitle()).append(" | ")
                    .append(shadowOf((AlertDialog) dialog).getMessage()).append(" | buttons:");
            for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) out.append(" [").append(button.getText()).append(']');
            }
            out.append('\n');
        } else if (dialog != null) {
            out.append("dialog: ").append(dialog.getClass().getSimpleName()).append('\n');
            views(dialog.getWindow().getDecorView(), out);
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(shadowOf(toasts.get(toastsShown)), "text")).append('\n');
        }
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (notified.add(notification)) {
                out.append("notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" | ")
                        .append(notification.extras.getCharSequence(Notification.EXTRA_TEXT)).append('\n');
            }
        }
        for (String intent : outside) out.append("started: ").append(intent).append('\n');
        outside.clear();
        if (!services.isEmpty()) out.append("services: ").append(services.keySet()).append('\n');
        System.out.print(out);
        System.out.flush();
    }

    /** Records the app's service calls as it makes them; Robolectric keeps starts and stops apart. */
    @Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
    public static class ServiceCalls extends ShadowContextImpl {
        @Implementation
        protected ComponentName startService(Intent service) {
            serviceCalls.add(new AbstractMap.SimpleEntry<>(true, service));
            return super.startService(service);
        }

        @Implementation
        protected boolean stopService(Intent name) {
            serviceCalls.add(new AbstractMap.SimpleEntry<>(false, name));
            return super.stopService(name);
        }
    }

    private void views(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            String name = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "map";
            if (view.getId() > 0 || ((TextView) view).getText().toString().startsWith("Map")) {
                out.append("  ").append(name).append(": ").append(((TextView) view).getText().toString().replace("\n", "\n    ")).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
