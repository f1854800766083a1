/*
 * Holds process-wide session state (credentials, user id, cookie, device token and flags), loaded
 * through SPUtils when the application starts. It also registers a push agent whose
 * notification-click handler sends the user to a screen. Other screens read and change this state
 * through the getters and setters and the three public static fields. NetworkStateReceiver keeps
 * networkState up to date.
 */
package com.briritra.skydream;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.briritra.skydream.network.NetUtil;
import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.webviews.WebViews;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class MyApplication extends Application {

    /**
     * These statics are shared by all code in the process, and onCreate resets them on each
     * application start.
     */
    public static String payWay;// 订单支付方式
    public static boolean WXPayState; // 微信支付状态
    public static boolean networkState; // 网络状态

    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    private String username;

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    private String password;

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    /**
     * onCreate replaces the "" default. The value "0" marks a user who is not logged in, and both
     * Welcome and the click handler test for it.
     */
    private String uid = "";

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public String getCookie() {
        return this.cookie;
    }

    private String cookie;

    public void setUrl(String url) {
        this.notificationUrl = url;
    }

    public String getUrl() {
        return this.notificationUrl;
    }

    /**
     * Overwritten with the message's url on every notification click.
     */
    private String notificationUrl = "";

    public void setDevice_token(String device_token) {
        this.device_token = device_token;
    }

    public String getDevice_token() {
        return device_token;
    }

    private String device_token;

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    private String code;

    public void setLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public boolean getLogin() {
        return isLogin;
    }

    private boolean isLogin;

    public void setCheckUpdate(boolean checkUpdate) {
        this.checkUpdate = checkUpdate;
    }

    public boolean getCheckUpdate() {
        return checkUpdate;
    }

    private boolean checkUpdate;

    @Override
    public void onCreate() {
        super.onCreate();
        // Saved credentials default to empty strings when nothing has been stored.
        username = (String) SPUtils.get(this, "username", "");
        password = (String) SPUtils.get(this, "password", "");
        uid = (String) SPUtils.get(this, "uid", "");

        // A missing uid becomes "0", so the rest of the app has only one not-logged-in value to
        // test.
        if ("".equals(uid)) {
            uid = "0";
        }

        // This is only the starting value; NetworkStateReceiver updates it on each connectivity
        // broadcast.
        networkState = NetUtil.isNetConnected(this);
        checkUpdate = false;
        isLogin = false;
        WXPayState = false;
        payWay = "";

        PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.setDebugMode(false);
        // Both callbacks are empty, so registration results, including the device token, are
        // dropped here.
        mPushAgent.register(new IUmengRegisterCallback() {
            @Override
            public void onSuccess(String deviceToken) {
            }

            public void onFailure(String s, String s1) {
            }
        });

        final UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler() {
            @Override
            public void launchApp(Context context, UMessage msg) {
                notificationUrl = msg.url;

                // isRun chooses between opening the page directly and restarting from a launch
                // screen.
                boolean isRun = NetUtil.isAppRunningForeground(context);

                // When there is a url, a logged-in user goes to WebViews with that url if the app
                // is in front, or to MainActivity if not. A user whose uid is "0" gets no activity
                // at all.
                if (!notificationUrl.equals("")) {
                    Intent intent = new Intent();
                    if (!"0".equals(uid)) {
                        if (isRun) {
                            intent.setClass(context, WebViews.class);
                            intent.putExtra("url", notificationUrl);
                        } else {
                            intent.setClass(context, MainActivity.class);
                        }

                        // NEW_TASK is required because startActivity is called on the Application
                        // context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                } else {
                    // With no url, an app in the background is relaunched from the Welcome screen,
                    // and an app in front is left alone.
                    if (!isRun) {
                        Intent intent = new Intent(context, Welcome.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        };
        mPushAgent.setNotificationClickHandler(notificationClickHandler);

    }
}
