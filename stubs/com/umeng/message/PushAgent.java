// Stand-in for Umeng push's PushAgent (the Umeng push SDK is not served on any registry reachable here).
// There is no push server: register gives the device a token of its own, and the click handler is kept so
// that the push service's part, opening a notification, can be played through getNotificationClickHandler.
package com.umeng.message;

import android.content.Context;

import java.util.UUID;

public class PushAgent {

    private static PushAgent instance;

    private String registrationId = "";
    private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();

    /**
     * The context is ignored; one agent serves the whole process.
     */
    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void setDebugMode(boolean debug) {
    }

    public void onAppStart() {
    }

    /**
     * Answers at once on the caller's thread.
     */
    public void register(IUmengRegisterCallback callback) {
        if ("".equals(registrationId)) {
            registrationId = UUID.randomUUID().toString().replace("-", "");
        }
        callback.onSuccess(registrationId);
    }

    public String getRegistrationId() {
        return registrationId;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return clickHandler;
    }
}
