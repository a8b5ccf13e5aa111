/*
 * Stand-in for the hybrid-app host (the host is not served by any registry): the start of the
 * modules. Under Robolectric it runs a host Activity with a UZWebView as its content, constructs
 * the module class named by -Dmodule and plays the script named by -Dscript, one step a line
 * (see README, "Start"), printing every success reply, sync result and toast as they come.
 */
package com.uzmap.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;
import android.widget.Toast;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HostExample {
    private final Deque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    private UZWebView webView;
    private int toasts;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> asked = Arrays.asList(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String permission : asked) {
            if (!permission.equals(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                shadowOf(app).grantPermissions(permission);
            }
        }
        activities.push(Robolectric.buildActivity(Activity.class).setup());
        webView = new UZWebView(top());
        top().setContentView(webView);
        Class<?> moduleClass = Class.forName(System.getProperty("module"));
        Object module = moduleClass.getConstructor(UZWebView.class).newInstance(webView);

        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] step = line.split("\\s+", 3);
            String arg = step.length > 1 ? step[1] : "";
            switch (step[0]) {
                case "call":
                    moduleClass.getMethod("jsmethod_" + arg, UZModuleContext.class)
                            .invoke(module, context(arg, step));
                    break;
                case "sync":
                    Object result = moduleClass.getMethod("jsmethod_" + arg + "_sync", UZModuleContext.class)
                            .invoke(module, context(arg, step));
                    System.out.println("sync " + arg + ": " + result);
                    break;
                case "wait":
                    pass(Long.parseLong(arg));
                    break;
                case "start-activity":
                    Intent intent;
                    while ((intent = shadowOf(top()).getNextStartedActivity()) != null
                            && intent.getComponent() == null) {
                        System.out.println("not an activity here: " + intent);
                    }
                    if (intent == null) {
                        throw new IllegalStateException("no activity was started");
                    }
                    Class<? extends Activity> activity =
                            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                    activities.push(Robolectric.buildActivity(activity, intent).setup());
                    break;
                case "type":
                    ((TextView) view(arg)).setText(step.length > 2 ? step[2] : "");
                    break;
                case "click":
                    view(arg).performClick();
                    break;
                case "back":
                    top().onBackPressed();
                    if (top().isFinishing()) {
                        activities.pop().pause().stop().destroy();
                    }
                    break;
                case "grant-overlay":
                    ShadowSettings.setCanDrawOverlays(true);
                    break;
                case "listen":
                    listen(Integer.parseInt(arg));
                    break;
                case "screenshot":
                    View decor = top().getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                    decor.draw(new Canvas(bitmap));
                    try (FileOutputStream out = new FileOutputStream(arg)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + line);
            }
            pass(100);
        }
    }

    private Activity top() {
        return activities.peek().get();
    }

    private UZModuleContext context(final String name, String[] step) throws Exception {
        JSONObject args = new JSONObject(step.length > 2 ? step[2] : "{}");
        return new UZModuleContext(args, webView.getActivity(), (ret, delete) -> System.out.println("success " + name + ": " + ret));
    }

    /** The view with this id name in the foreground activity, else in the other windows (floating ones). */
    private View view(String name) {
        int id = top().getResources().getIdentifier(name, "id", "mobi.galtenor.iceo");
        View view = top().findViewById(id);
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; view == null && i >= 0; i--) {
            view = windows.get(i).findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + name);
        }
        return view;
    }

    /** Lets real time pass, idling the main looper so callbacks from other threads are delivered. */
    private void pass(long ms) throws InterruptedException {
        long last = System.currentTimeMillis();
        long end = last + ms;
        while (true) {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            }
            if (System.currentTimeMillis() >= end) {
                return;
            }
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /** A TCP listener on 127.0.0.1 that accepts connections and discards what they send. */
    private static void listen(int port) throws Exception {
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket socket = server.accept();
                    Thread drain = new Thread(() -> {
                        try (InputStream in = socket.getInputStream()) {
                            while (in.read(new byte[4096]) >= 0) {
                            }
                        } catch (Exception e) {
                            // the peer went away
                        }
                    });
                    drain.setDaemon(true);
                    drain.start();
                } catch (Exception e) {
                    return;
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }
}
