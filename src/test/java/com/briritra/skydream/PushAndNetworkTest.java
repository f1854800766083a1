/*
 * Checks two app-wide reactions: what opening a push notification starts, and how the connectivity
 * broadcast sets MyApplication.networkState. The push case goes through the Umeng PushAgent click
 * handler via open. It then reads the started intent through Steps.next or Steps.opened. Each step
 * changes one piece of state (the uid, the process importance, the message url) before the next
 * click, so the routes are tried in a fixed order. The network case swaps the shadow
 * ConnectivityManager's active network before each broadcast.
 */
package com.briritra.skydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.briritra.skydream.webviews.WebViews;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Opening a push notification, and the network-state receiver. */
@RunWith(RobolectricTestRunner.class)
public class PushAndNetworkTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void notificationOpensItsPageTheHomeOrTheSplash() {
        UMessage message = new UMessage();
        message.url = "http://app.vendor.example/news/2.html";
        open(message);
        // With no uid set yet the click starts nothing, so next(0), which drains the looper once,
        // returns null.
        assertNull(Steps.next(0));

        // Once a uid is stored, the same message opens its url in WebViews directly.
        app.setUid("5");
        open(message);
        Intent intent = Steps.next(0);
        assertEquals(WebViews.class.getName(), intent.getComponent().getClassName());
        assertEquals(message.url, intent.getStringExtra("url"));

        // Reporting the app's only process as cached makes it look backgrounded. The click then
        // starts MainActivity and leaves the url on the application, where app.getUrl reads it
        // back.
        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        open(message);
        assertEquals(MainActivity.class.getName(), Steps.opened());
        assertEquals(message.url, app.getUrl());

        // With an empty url the click opens the splash instead.
        message.url = "";
        open(message);
        assertEquals(Welcome.class.getName(), Steps.opened());
    }

    private void open(UMessage message) {
        PushAgent.getInstance(app).getNotificationClickHandler().launchApp(app, message);
    }

    @Test
    public void connectivityChangesSetTheStateAndToastWhenOffline() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection. The receiver then toasts and clears the flag,
        // and Steps.toast waits up to 5 s for that toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Steps.toast("没有可用网络，请检查网络连接");
        assertFalse(MyApplication.networkState);

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Nothing is awaited here; one pass of the main looper lets the receiver run before the
        // flag is read.
        Steps.idle();
        assertTrue(MyApplication.networkState);
    }
}
