/*
 * Robolectric tests that drive account flows against the server from WithServer. They cover
 * logging in again with a saved account, the login form's checks, registration with an image
 * captcha and an SMS code, password recovery by SMS, and WeChat login and binding through
 * WXEntryActivity. Each test checks the activity started next, the saved preferences, the
 * MyApplication state, and what the server accepts afterwards.
 */
package com.briritra.skydream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.Button;

import com.briritra.skydream.login.Login;
import com.briritra.skydream.login.Register;
import com.briritra.skydream.login.RetrievePassword;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.CodeUtils;
import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.webviews.WebViews;
import com.briritra.skydream.wxapi.WXEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.umeng.message.PushAgent;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Saved login, login, register, password recovery and WeChat through the server. */
public class AccountTest extends WithServer {

    @Test
    public void savedAccountLogsInAgainOrIsForgottenWhenRefused() throws Exception {
        // The expected uid is taken from uinfo.id in the account reply, so the saved uid belongs
        // to a real server account.
        String uid = Steps.account("13800000001", "se&c+ret").getJSONObject("uinfo").getString("id");
        SPUtils.put(app, "isShow", false);
        SPUtils.put(app, "username", "13800000001");
        SPUtils.put(app, "password", "se&c+ret");
        SPUtils.put(app, "uid", uid);
        // Running the application's onCreate again makes it read the preferences just written. The
        // welcome screen then routes to MainActivity, and the cookie holds an skey value.
        app.onCreate();
        assertEquals(MainActivity.class.getName(), Steps.startWelcome().getComponent().getClassName());
        assertTrue(app.getCookie().startsWith("skey="));

        // A refused password sends the start screen to Login and forgets the account. The
        // in-memory uid drops to "0" and the saved uid to "", the same values
        // ConnNet.clearUserInfo writes.
        SPUtils.put(app, "password", "wrong");
        app.onCreate();
        assertEquals(Login.class.getName(), Steps.startWelcome().getComponent().getClassName());
        assertEquals("0", app.getUid());
        assertEquals("", SPUtils.get(app, "uid", "x"));

        SPUtils.put(app, "uid", uid);
        app.onCreate();
        // A local HTTP server that answers every path with status 200 and the single byte '<',
        // which is not JSON.
        HttpServer html = HttpServer.create(new InetSocketAddress(0), 0);
        html.createContext("/", e -> { e.sendResponseHeaders(200, 0); e.getResponseBody().write('<'); e.close(); });
        html.start();
        // Sets the http.proxyPort system property to that server's port, so proxied requests
        // receive the non-JSON body. A saved account whose login reply cannot be read also ends on
        // Login.
        System.setProperty("http.proxyPort", String.valueOf(html.getAddress().getPort()));
        assertEquals(Login.class.getName(), Steps.startWelcome().getComponent().getClassName());
        html.stop(0);
    }

    @Test
    public void loginChecksItsFieldsThenSavesTheAccountAndBindsThePushToken() throws Exception {
        // setup runs Login through its creation and resume steps, so its fields can be typed into.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Seven digits fail the phone-number check before any request. An empty password is
        // rejected next. A wrong password reaches the server and is refused.
        Steps.type(login, R.id.user_loginedit, "1380000");
        Steps.click(login, R.id.login_btn);
        Steps.toast("请输入正确的手机号码");
        Steps.type(login, R.id.user_loginedit, "13800000002");
        Steps.type(login, R.id.password_loginedit, "");
        Steps.click(login, R.id.login_btn);
        Steps.toast("请输入密码");
        Steps.type(login, R.id.password_loginedit, "wrong");
        Steps.click(login, R.id.login_btn);
        Steps.toast("手机号或密码错误");
        // With the server down, the request fails and the failure toast appears.
        server.stop();
        Steps.click(login, R.id.login_btn);
        Steps.toast("请求数据失败");

        // A fresh server replaces the stopped one.
        server = Steps.server();
        String uid = Steps.account("13800000002", "se&c+ret").getJSONObject("uinfo").getString("id");
        // The password holds & and +, which survive a form body only when encoded.
        Steps.type(login, R.id.password_loginedit, "se&c+ret");
        Steps.click(login, R.id.login_btn);
        assertEquals(MainActivity.class.getName(), Steps.opened());
        assertEquals(uid, SPUtils.get(login, "uid", ""));
        assertEquals("se&c+ret", SPUtils.get(login, "password", ""));
        assertEquals(uid, app.getUid());
        assertTrue(app.getCookie().startsWith("skey="));
        // The wait ends once the server's device token for this uid equals the push registration
        // id.
        String token = PushAgent.getInstance(login).getRegistrationId();
        Steps.until(() -> token.equals(server.devToken(uid)));
    }

    @Test
    public void registerChecksCaptchaCodeAndPasswordsThenLogsIn() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        Steps.type(register, R.id.user_registeredit, "1390000");
        Steps.click(register, R.id.verification_regeister_btn);
        Steps.toast("请输入正确的手机号码");
        Steps.type(register, R.id.user_registeredit, "13900000003");
        // The extra x makes the captcha wrong. The lower-case copy of the true code is then
        // accepted, so the comparison ignores case.
        Steps.type(register, R.id.edit_imageCode, CodeUtils.getInstance().getCode() + "x");
        Steps.click(register, R.id.verification_regeister_btn);
        Steps.toast("图片验证码输入不正确");
        Steps.type(register, R.id.edit_imageCode, CodeUtils.getInstance().getCode().toLowerCase());
        Steps.click(register, R.id.verification_regeister_btn);
        Steps.toast("验证码已发送");
        Button sms = register.findViewById(R.id.verification_regeister_btn);
        // After sending, the SMS button shows a countdown in its label and stops taking clicks.
        assertTrue(sms.getText().toString().startsWith("获取验证码("));
        assertFalse(sms.isClickable());

        Steps.type(register, R.id.loginpassword_ed, "se&c+ret");
        // A confirmation that differs from the password is refused before the SMS code is checked.
        Steps.type(register, R.id.confirmpassword_ed, "other");
        Steps.click(register, R.id.register_btn);
        Steps.toast("两次输入密码不一致，请重新输入");
        Steps.type(register, R.id.confirmpassword_ed, "se&c+ret");
        // Picks whichever of 000000 and 111111 differs from the code the server sent, so the entry
        // is always wrong.
        Steps.type(register, R.id.verification_ed, "000000".equals(server.sms("13900000003")) ? "111111" : "000000");
        Steps.click(register, R.id.register_btn);
        Steps.toast("短信验证码不正确");
        Steps.type(register, R.id.verification_ed, server.sms("13900000003"));
        Steps.click(register, R.id.register_btn);
        assertEquals(MainActivity.class.getName(), Steps.opened());
        // Register reports result code 1 to its caller once it ends in a login.
        assertEquals(1, shadowOf(register).getResultCode());
        assertEquals("13900000003", SPUtils.get(register, "username", ""));
        // Uri.encode turns se&c+ret into se%26c%2Bret, so the form keeps & and + as part of the
        // password. A reply containing "code":"1" shows the server accepts the new account.
        String login = ConnNet.getInformation("http://api.skyapp.example/index.php?s=/Appi/index/login",
                "username=13900000003&password=" + Uri.encode("se&c+ret"));
        assertTrue(login, login.contains("\"code\":\"1\""));
    }

    @Test
    public void retrievePasswordNeedsTheSmsCodeThenSendsANewPassword() throws Exception {
        Steps.account("13700000004", "old");
        // With both fields empty, the submit is refused before any request.
        RetrievePassword retrieve = Robolectric.buildActivity(RetrievePassword.class).setup().get();
        Steps.click(retrieve, R.id.retrive_btn);
        Steps.toast("手机号码或者验证码不能为空");
        Steps.type(retrieve, R.id.retrivephonenumber_ed, "13700000004");
        Steps.click(retrieve, R.id.verification_retrieve_btn);
        Steps.toast("验证码已发送");
        String code = server.sms("13700000004");
        // Same wrong-code choice as in the register test; a wrong code leaves the activity open.
        Steps.type(retrieve, R.id.verification_ed, code.equals("000000") ? "111111" : "000000");
        Steps.click(retrieve, R.id.retrive_btn);
        Steps.toast("短信验证码不正确");
        assertFalse(retrieve.isFinishing());
        Steps.type(retrieve, R.id.verification_ed, code);
        Steps.click(retrieve, R.id.retrive_btn);
        Steps.toast("新密码已发送到您的手机");
        assertTrue(retrieve.isFinishing());
        // server.sms now yields the new password rather than the code, and logging in with it
        // succeeds.
        String login = ConnNet.getInformation("http://api.skyapp.example/index.php?s=/Appi/index/login",
                "username=13700000004&password=" + server.sms("13700000004"));
        assertTrue(login, login.contains("\"code\":\"1\""));
    }

    @Test
    public void weChatLoginAndBindingGoThroughTheEntryActivity() throws Exception {
        // The controller is kept so the Login screen can be paused and resumed later.
        ActivityController<Login> screen = Robolectric.buildActivity(Login.class).setup();
        Login login = screen.get();
        // Without the WeChat package installed, the tap only shows a toast. After com.tencent.mm
        // is installed, the tap shows a dialog instead.
        Steps.click(login, R.id.login_ivWeixin);
        Steps.toast("请先安装微信");
        Steps.install("com.tencent.mm");
        Steps.click(login, R.id.login_ivWeixin);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // weChatAnswers launches WXEntryActivity with a reply as WeChat would send it. Waiting for
        // it to finish lets its server request complete, and the state string selects login or
        // binding.
        Steps.until(weChatAnswers(0, "wx-code-1", "wechat_sdk_login")::isFinishing);
        assertEquals(app.getUid(), SPUtils.get(app, "uid", ""));
        assertTrue(app.getLogin());
        // Resuming Login after the WeChat login opens MainActivity.
        screen.pause().resume();
        assertEquals(MainActivity.class.getName(), Steps.opened());

        // Binding needs a signed-in session, so the cookie of a phone account is set and a
        // WebViews page is opened at the home URL.
        app.setCookie(Steps.account("13600000005", "secret").getString("cookiekey"));
        ActivityController<WebViews> page = Robolectric.buildActivity(WebViews.class,
                new Intent().putExtra("url", MainActivity.HOME_URL)).setup();
        // Binding the new code wx-code-2 reports dowx(1) to the page. Binding wx-code-1, already
        // used by the WeChat login above, reports dowx(0). The page hears each result only after
        // WebViews resumes.
        String[] codes = {"wx-code-2", "wx-code-1"};
        String[] told = {"javascript:dowx(1)", "javascript:dowx(0)"};
        for (int i = 0; i < codes.length; i++) {
            Steps.until(weChatAnswers(0, codes[i], "wechat_sdk_bind")::isFinishing);
            page.pause().resume();
            assertEquals(told[i], shadowOf((WebView) page.get().findViewById(R.id.webview_view)).getLastLoadedUrl());
        }

        // A cancelled reply carries no code or state and only shows a toast.
        Steps.until(weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, null, null)::isFinishing);
        Steps.toast("取消");
        // With the server stopped, a login reply shows the request-failure toast, and a bind reply
        // still lets the activity finish.
        server.stop();
        Steps.until(weChatAnswers(0, "wx-code-3", "wechat_sdk_login")::isFinishing);
        Steps.toast("请求数据失败");
        Steps.until(weChatAnswers(0, "wx-code-3", "wechat_sdk_bind")::isFinishing);
    }

    /**
     * Builds the reply intent with the errCode, code and state extras, then runs WXEntryActivity
     * through setup so it handles the reply at once.
     */
    private static WXEntryActivity weChatAnswers(int errCode, String code, String state) {
        Intent answer = new Intent().putExtra("errCode", errCode).putExtra("code", code).putExtra("state", state);
        return Robolectric.buildActivity(WXEntryActivity.class, answer).setup().get();
    }
}
