/*
 * Robolectric tests of the home screen and the update flow against the server from WithServer.
 * They cover the silent check at startup, the manual check through the "app" bridge, and the offer
 * dialog for a newer version. They also check that DownloadService hands over for install only an
 * archive whose package and signature match the installed app.
 */
package com.briritra.skydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebView;
import android.widget.TextView;

import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.webviews.WebViewInterface;
import com.briritra.skydream.webviews.WebViews;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The home screen and the update through the server. */
public class HomeTest extends WithServer {

    @Test
    public void homeLoadsTheStartPageChecksSilentlyAndOpensAPushedPage() {
        // The server's shareBrowser value is expected in the preferences after the startup check.
        // The pending push URL makes MainActivity open WebViews.
        server.shareBrowser = "qq,uc,sys";
        app.setUrl("http://app.vendor.example/news/1.html");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView web = shadowOf((WebView) home.findViewById(R.id.main_webview));
        assertEquals(MainActivity.HOME_URL, web.getLastLoadedUrl());
        // The first activity started after the home screen is the pushed page, with its address in
        // the "url" extra.
        Intent pushed = Steps.next(0);
        assertEquals(WebViews.class.getName(), pushed.getComponent().getClassName());
        assertEquals("http://app.vendor.example/news/1.html", pushed.getStringExtra("url"));

        Steps.until(() -> "qq,uc,sys".equals(SPUtils.get(home, "shareBrowser", "")));
        // Once the check settles, an up-to-date startup shows neither a dialog nor a toast.
        Steps.idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getLatestToast());

        ((WebViewInterface) web.getJavascriptInterface("app")).update();
        Steps.toast("你已经是最新版本了。");
    }

    @Test
    public void aNewerVersionIsOfferedAndOnlyTheAppsOwnApkIsInstalled() throws Exception {
        // A server version code of 2 counts as newer, so a dialog offers the update; its message
        // starts with two tab characters.
        server.versionCode = 2;
        server.apk = "not an apk".getBytes();
        Robolectric.buildActivity(MainActivity.class).setup();
        Steps.until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("\t\t星河应用发现新版本，是否更新？", ((TextView) offer.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("更新", ((TextView) offer.findViewById(R.id.dialog_positive)).getText().toString());
        offer.findViewById(R.id.dialog_positive).performClick();
        // Tapping update starts DownloadService with the apk address in the apkurl extra.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("http://app.vendor.example/appapi/skydream.apk", download.getStringExtra("apkurl"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // While no archive info matches the saved file, this download ends with the 下载失败
        // notification.
        Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 1);
        Steps.until(() -> "下载失败".equals(shadowOf(notifications).getNotification(0)
                .extras.getCharSequence("android.text").toString()));

        // The installed app and the downloaded archive carry the same signature: Android's part, set here.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("0102")};
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[]{new Signature("0102")};
        // The archive info is registered for the skydream.apk path in the skydream folder of the
        // external cache.
        String path = new File(app.getExternalCacheDir() + "/skydream", "skydream.apk").getPath();
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(path, archive);
        synchronized (server) { // a second tap while the first download runs starts no second one
            Robolectric.buildService(DownloadService.class, download).create().startCommand(0, 2).startCommand(0, 3);
        }
        // The install intent views the file as a package archive. Its notification is then
        // cleared, and no second install intent follows within 500 ms.
        Intent install = Steps.next(3000);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        Steps.until(() -> shadowOf(notifications).size() == 0);
        assertNull(Steps.next(500));

        // A service restarted by the system with a null intent and START_FLAG_RETRY stops itself
        // instead of downloading.
        DownloadService restarted = Robolectric.buildService(DownloadService.class).create().get();
        restarted.onStartCommand(null, Service.START_FLAG_RETRY, 3);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }
}
