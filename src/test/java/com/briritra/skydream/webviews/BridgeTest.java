/*
 * Calls each method of the JavaScript bridge that a WebViews page registers as app, straight from
 * Java, and checks its effect. Effects include dialogs, started screens and their extras, the
 * clipboard, the saved login and cookie, browser intents, picture saving, another package's
 * launcher, the share popup, and going back or closing the page. All calls run one after another
 * on one page, so order matters: packages installed on the shadow package manager and the
 * networkState flag carry over to later calls.
 */
package com.briritra.skydream.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.webkit.CookieManager;

import com.briritra.skydream.MainActivity;
import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.Steps;
import com.briritra.skydream.WithServer;
import com.briritra.skydream.chat.ListChat;
import com.briritra.skydream.chat.RedPacket;
import com.briritra.skydream.login.Login;
import com.briritra.skydream.utils.SPUtils;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The rest of the page's `app` bridge, each call to its result. */
public class BridgeTest extends WithServer {

    @Test
    public void eachBridgeCallReachesItsResult() throws Exception {
        // Reuses WebPagesTest's page setup; the bridge is the object the page registered under the
        // name app.
        WebViews page = WebPagesTest.page().get();
        ShadowWebView web = WebPagesTest.web(page);
        WebViewInterface bridge = (WebViewInterface) web.getJavascriptInterface("app");

        bridge.alert("活动已结束");
        assertEquals("活动已结束", WebPagesTest.message(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        // The positive button closes the dialog.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());

        bridge.enterRed();
        assertEquals(ListChat.class.getName(), Steps.opened());
        bridge.video("http://app.vendor.example/v.mp4");
        assertEquals("http://app.vendor.example/v.mp4", Steps.next(0).getStringExtra("url"));
        // The second argument is passed on as GameFullScreen's type extra; WebPagesTest shows that
        // 1 means landscape.
        bridge.fullweb(WebPagesTest.PAGE, "1");
        Intent intent = Steps.next(0);
        assertEquals(GameFullScreen.class.getName(), intent.getComponent().getClassName());
        assertEquals("1", intent.getStringExtra("type"));
        bridge.login();
        assertEquals(Login.class.getName(), Steps.opened());
        bridge.redRoom("7", "七号房间");
        intent = Steps.next(0);
        assertEquals(RedPacket.class.getName(), intent.getComponent().getClassName());
        assertEquals("七号房间", intent.getStringExtra("title"));
        assertEquals("7", intent.getStringExtra("id"));

        bridge.pasteInfo("邀请码 8888");
        Steps.toast("复制信息到剪切板成功！");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("邀请码 8888", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        bridge.saveConfig("13500000008", "secret", "skey=42");
        assertEquals("13500000008", SPUtils.get(app, "username", ""));
        assertEquals("secret", app.getPassword());
        // The cookie string is stored under MainActivity.HOME_URL in the shared CookieManager.
        assertEquals("skey=42", CookieManager.getInstance().getCookie(MainActivity.HOME_URL));

        // No package for the uc choice is installed yet, so the call falls back to an intent with
        // no component that carries the page as data.
        bridge.enterBrowser(WebPagesTest.PAGE, "uc");
        intent = Steps.next(0);
        assertNull(intent.getComponent());
        assertEquals(WebPagesTest.PAGE, intent.getDataString());
        // Once com.tencent.mtt is installed, the qq choice targets its main activity.
        Steps.install("com.tencent.mtt");
        bridge.enterBrowser(WebPagesTest.PAGE, "qq");
        assertEquals("com.tencent.mtt.MainActivity", Steps.next(0).getComponent().getClassName());

        bridge.savePic(WebPagesTest.IMAGE);
        Steps.toast("保存成功!");
        // The picture is fetched over http and written under skydream on external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory() + "/skydream/pic.png").length() > 0);
        // With networkState false the save fails and toasts; the flag is static, so it is set back
        // for the calls after it.
        MyApplication.networkState = false;
        bridge.savePic(WebPagesTest.IMAGE);
        Steps.toast("保存失败!");
        MyApplication.networkState = true;

        bridge.bindWX();
        Steps.toast("请先安装微信");
        // Clears the toast shadow so that no earlier toast is read by a later check.
        ShadowToast.reset();
        bridge.enterWX();
        Steps.install("com.tencent.mm");
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        // Installing the package alone gives no launchable activity; registering LauncherUI with a
        // MAIN/LAUNCHER filter lets enterWX resolve and start it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(weChat, launcher);
        bridge.enterWX();
        assertEquals(weChat, Steps.next(0).getComponent());

        // share runs on another thread, as calls from page script do; the popup appears only once
        // the main looper runs, so the test waits for it.
        Thread script = new Thread(() -> ((WebViews.MyObject) bridge).share("标题", WebPagesTest.PAGE, WebPagesTest.IMAGE, "描述"));
        script.start();
        script.join();
        Steps.until(() -> shadowOf(app).getLatestPopupWindow() != null
                && shadowOf(app).getLatestPopupWindow().getContentView().isShown());
        // Two history entries give goBack one step to go back.
        web.pushEntryToHistory(WebPagesTest.PAGE);
        web.pushEntryToHistory(WebPagesTest.PAGE + "?2");
        ((WebViews.MyObject) bridge).pageGoback();
        Steps.idle();
        assertEquals(1, web.getGoBackInvocations());
        ((WebViews.MyObject) bridge).pageClose();
        Steps.idle();
        // pageClose finishes the page's activity once the looper runs.
        assertTrue(page.isFinishing());
    }
}
