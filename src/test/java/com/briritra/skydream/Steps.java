package com.briritra.skydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.briritra.skydream.network.ConnNet;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import apiserver.ApiServer;

/** The tests' shared steps: the stand-in API server, the main looper, the screens the app opens. */
public final class Steps {
    private static ApiServer server;

    /** A fresh stand-in API server, with every http URL of the app pointed at it. */
    public static ApiServer server() throws IOException {
        if (server != null) {
            server.stop();
        }
        server = new ApiServer();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        return server;
    }

    /** Registers a phone with the server as the app does (SMS code, then register); returns the answer. */
    public static JSONObject account(String phone, String password) throws Exception {
        String api = "http://api.skyapp.example/index.php?s=/Appi/index/";
        ConnNet.getInformation(api + "getSmsVcode", "mob=" + phone);
        String result = ConnNet.getInformation(api + "register",
                "username=" + phone + "&password=" + Uri.encode(password) + "&vcode=" + server.sms(phone) + "&puid=");
        return new JSONObject(result);
    }

    /** Starts the splash, answers its permission question, and returns the screen it moves on to. */
    public static Intent startWelcome() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, next(0).getAction());
        welcome.onRequestPermissionsResult(123, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        return next(3000);
    }

    public static String opened() {
        Intent intent = next(3000);
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Installs another app (WeChat, QQ, a browser) on the device. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    public static void toast(String text) {
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, with the app's threads at work, until the condition holds; fails after 5 s. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next screen the app starts, waiting up to the given time; null if none. */
    public static Intent next(long millis) {
        long end = System.currentTimeMillis() + millis;
        Intent intent;
        do {
            idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent == null && System.currentTimeMillis() < end && sleep());
        return intent;
    }

    private static boolean sleep() {
        try {
            Thread.sleep(20);
            return true;
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Opens the screen as Android would for that intent, by its component. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        Class<T> type = (Class<T>) Class.forName(name);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
