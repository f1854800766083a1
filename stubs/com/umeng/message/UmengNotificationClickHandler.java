// Stand-in for Umeng push's notification click handler (the Umeng push SDK is not served on any registry
// reachable here): the app overrides launchApp, which the push service calls when a notification is opened.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    /**
     * Empty: no app launch.
     */
    public void launchApp(Context context, UMessage msg) {
    }
}
