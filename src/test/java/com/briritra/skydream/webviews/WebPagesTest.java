/*
 * Exercises the WebViews page screen and the two full-screen screens against the local API server.
 * page and web build a WebViews for PAGE and reach its ShadowWebView. The shadow lets the tests
 * fire chrome callbacks, history and download events by hand and read back the last loaded URL,
 * and yields the webShare and app interfaces to call directly. The tests lean on shared app state:
 * the saved url, the uid, networkState, payWay, installed packages and the shareBrowser
 * preference. Each is set just before the step that reads it.
 */
package com.briritra.skydream.webviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.Steps;
import com.briritra.skydream.WithServer;
import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWebView;

/** Web pages, sharing, pay, and the full-screen video and page. */
public class WebPagesTest extends WithServer {
    /**
     * PAGE and IMAGE are shared with BridgeTest; both go over http through the proxy Steps.server
     * sets.
     */
    static final String PAGE = "http://app.vendor.example/news/1.html";
    static final String IMAGE = "http://app.vendor.example/upload/pic.png";

    /**
     * Returns the controller rather than the activity, so a caller can drive the lifecycle, as the
     * pay test does with pause and resume.
     */
    static ActivityController<WebViews> page() {
        return Robolectric.buildActivity(WebViews.class, new Intent().putExtra("url", PAGE)).setup();
    }

    static ShadowWebView web(WebViews page) {
        return shadowOf((WebView) page.findViewById(R.id.webview_view));
    }

    @Test
    public void pageFollowsTitleProgressAndHistoryHandsDownloadsOnAndShowsTheShareBar() {
        // A url saved on the app is consumed: the page loads it and the saved url becomes an empty
        // string.
        app.setUrl(PAGE);
        WebViews page = page().get();
        ShadowWebView web = web(page);
        assertEquals(PAGE, web.getLastLoadedUrl());
        assertEquals("", app.getUrl());
        WebChromeClient chrome = web.getWebChromeClient();
        ProgressBar bar = page.findViewById(R.id.myProgressBar);
        // Progress below 100 shows on the bar; 100 hides the bar, and a later lower value shows it
        // again.
        chrome.onProgressChanged(null, 40);
        assertEquals(40, bar.getProgress());
        chrome.onProgressChanged(null, 100);
        assertEquals(View.GONE, bar.getVisibility());
        chrome.onProgressChanged(null, 10);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Titles and history entries are fed in pairs, so going back restores the first entry's
        // title.
        chrome.onReceivedTitle(null, "第一页");
        web.pushEntryToHistory(PAGE);
        chrome.onReceivedTitle(null, "第二页");
        web.pushEntryToHistory(PAGE + "?2");
        TextView title = page.findViewById(R.id.webview_tv);
        assertEquals("第二页", title.getText().toString());

        ((WebViews.ShareObject) web.getJavascriptInterface("webShare")).getInfo("标题", "描述", PAGE, IMAGE, "分享赚积分");
        // Running the looper applies what getInfo posted; after it the share bar is visible with
        // the given label.
        Steps.idle();
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_bottomlayout).getVisibility());
        assertEquals("分享赚积分", ((TextView) page.findViewById(R.id.share_tv)).getText().toString());

        // A download is handed on as an intent with the file URL as its data.
        web.getDownloadListener().onDownloadStart(PAGE + ".apk", "", "", "application/octet-stream", 1);
        assertEquals(PAGE + ".apk", Steps.next(0).getDataString());

        // With history, back calls goBack once; with none left, a second back finishes the page.
        Steps.click(page, R.id.back_news);
        assertEquals(1, web.getGoBackInvocations());
        assertEquals("第一页", title.getText().toString());
        Steps.click(page, R.id.back_news);
        assertTrue(page.isFinishing());

        // Offline, the page loads nothing and the no-network image ignores clicks; once
        // networkState is true, a click loads PAGE and hides the image.
        MyApplication.networkState = false;
        page = page().get();
        assertNull(web(page).getLastLoadedUrl());
        Steps.click(page, R.id.webviews_nonetimage);
        assertNull(web(page).getLastLoadedUrl());
        MyApplication.networkState = true;
        Steps.click(page, R.id.webviews_nonetimage);
        assertEquals(PAGE, web(page).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.webviews_nonetimage).getVisibility());
    }

    @Test
    public void shareGridChecksTheAppPostsAndSharesInTheSavedBrowserOrder() throws Exception {
        // The preference lists browser keys in order of preference: qq, then sys, then uc.
        SPUtils.put(app, "shareBrowser", "qq,sys,uc");
        WebViews page = page().get();
        ((WebViews.ShareObject) web(page).getJavascriptInterface("webShare")).getInfo("标题", "描述", PAGE, IMAGE, "分享赚积分");
        // Without a login, the share button raises the login dialog and also shows the popup that
        // holds the share grid.
        Steps.click(page, R.id.share_btn);
        Steps.until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("\t\t请先登录后再分享", message(ShadowDialog.getLatestDialog()));
        GridView grid = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.gview);
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());

        // Item 1 needs com.tencent.mm; until it is installed, the click only toasts.
        grid.performItemClick(null, 1, 1);
        Steps.toast("请安装微信后进行分享...");
        Steps.install("com.tencent.mm");
        // Registering an account gives a server uid; with it and the package installed, item 1
        // shares to ShareImgUI, with title and page joined by CRLF.
        app.setUid(Steps.account("13500000007", "secret").getJSONObject("uinfo").getString("id"));
        grid.performItemClick(null, 1, 1);
        Intent shared = Steps.next(3000);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", shared.getComponent().getClassName());
        assertEquals("标题\r\n" + PAGE, shared.getStringExtra(Intent.EXTRA_TEXT));
        ((WebViews.ShareObject) web(page).getJavascriptInterface("webShare")).getInfo("标题", "描述", PAGE, "pic.png", "分享赚积分");
        // The picture was just set to a bare relative name, so item 0's share fails with a toast;
        // the next getInfo restores IMAGE.
        grid.performItemClick(null, 0, 0);
        Steps.toast("分享失败!");
        ((WebViews.ShareObject) web(page).getJavascriptInterface("webShare")).getInfo("标题", "描述", PAGE, IMAGE, "分享赚积分");

        Steps.install("com.tencent.mtt");
        // Uid 0 counts as logged out, so the login dialog returns; its negative button goes on to
        // share in qq, the first saved browser, now installed.
        app.setUid("0");
        grid.performItemClick(null, 0, 0);
        Steps.until(() -> message(ShadowDialog.getLatestDialog()).equals("\t\t请先登录后再分享")
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).isShown());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
        shared = Steps.next(0);
        assertEquals("com.tencent.mtt.MainActivity", shared.getComponent().getClassName());
        // The shared URL is built on the share host with y=1 and a t parameter.
        assertTrue(shared.getDataString().startsWith("http://app.sharehost.example:8080/appapi/share.php?&y=1&t="));

        WebViewInterface bridge = (WebViewInterface) web(page).getJavascriptInterface("app");
        // The last two arguments pick the target: 1,2 toasts for a missing package, 0,0 with two
        // images joined by | sends ACTION_SEND_MULTIPLE with one stream per image, and 1,1 opens
        // com.UCMobile.
        bridge.toshare("标题", PAGE, IMAGE, "描述", "1", "2");
        Steps.toast("请先安装QQ");
        bridge.toshare("标题", PAGE, IMAGE + "|" + IMAGE, "描述", "0", "0");
        shared = Steps.next(0);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        Steps.install("com.UCMobile");
        bridge.toshare("标题", PAGE, IMAGE, "描述", "1", "1");
        assertEquals("com.UCMobile.main.UCMobile", Steps.next(0).getComponent().getClassName());
    }

    @Test
    public void payReportsUnpaidOrPaidToThePage() {
        ActivityController<WebViews> screen = page();
        WebViews page = screen.get();
        WebViewInterface bridge = (WebViewInterface) web(page).getJavascriptInterface("app");
        // The page is first told dopay_ok(0); a result map with resultStatus 9000, posted to
        // mHandler as what 3, then turns it into dopay_ok(1).
        bridge.pay("ALIPAY", "A1001", "9.90", "会员");
        Steps.until(() -> "javascript:dopay_ok(0)".equals(web(page).getLastLoadedUrl()));
        page.mHandler.sendMessage(Message.obtain(page.mHandler, 3, "{memo=, resultStatus=9000, result=}"));
        Steps.idle();
        assertEquals("javascript:dopay_ok(1)", web(page).getLastLoadedUrl());

        // Without com.tencent.mm, WXPAY only toasts.
        bridge.pay("WXPAY", "W1002", "1.00", "会员");
        Steps.toast("请先安装微信");
        Steps.install("com.tencent.mm");
        // Each answer is the errCode given to the pay result screen: 0 yields dopay_ok(1) and -2
        // yields dopay_ok(0), that is 1 - i.
        int[] answers = {0, -2};
        for (int i = 0; i < answers.length; i++) {
            bridge.pay("WXPAY", "W1002", "1.00", "会员");
            assertEquals("WXPAY", MyApplication.payWay);
            Intent answer = new Intent().putExtra("errCode", answers[i]);
            assertTrue(Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get().isFinishing());
            // The result reaches the page on resume, so the page is paused and resumed after the
            // result screen finishes.
            screen.pause().resume();
            assertEquals("javascript:dopay_ok(" + (1 - i) + ")", web(page).getLastLoadedUrl());
        }
    }

    @Test
    public void videoAndPageShowFullScreen() {
        String video = "http://app.vendor.example/upload/v.mp4";
        // The player takes its URL from the url extra and is already in the START state after
        // setup.
        FullScreenVideo player = Robolectric.buildActivity(FullScreenVideo.class, new Intent().putExtra("url", video)).setup().get();
        ShadowVideoView view = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(video, view.getVideoURIString());
        assertEquals(ShadowVideoView.START, view.getCurrentVideoState());

        // Type 1 asks for landscape and 0 for portrait; the page's WebView is the first child of
        // the content view.
        for (String type : new String[]{"1", "0"}) {
            GameFullScreen game = Robolectric.buildActivity(GameFullScreen.class,
                    new Intent().putExtra("url", PAGE).putExtra("type", type)).setup().get();
            assertEquals(type.equals("1") ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    game.getRequestedOrientation());
            WebView web = (WebView) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
        }
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }
}
