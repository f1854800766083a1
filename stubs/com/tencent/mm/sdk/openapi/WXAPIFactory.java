// Stand-in for the WeChat SDK's factory (the SDK in this package is not served on any registry reachable here).
// WeChat is a sign-in and payment service that can't be had here: isWXAppInstalled asks the package manager for
// WeChat's package, sendReq has no WeChat to reach, and handleIntent reads WeChat's answer from the intent that
// starts the app's entry activity (extras "errCode", and for a sign-in "code" and "state").
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

    /**
     * The context is kept; appId and checkSignature are ignored.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            // Ignores the id and always succeeds.
            public boolean registerApp(String id) {
                return true;
            }

            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            public boolean sendReq(BaseReq req) {
                return false;
            }

            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra("errCode")) {
                    return false;
                }
                BaseResp resp;
                if (intent.hasExtra("code")) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra("code");
                    auth.state = intent.getStringExtra("state");
                    resp = auth;
                } else {
                    resp = new BaseResp();
                }
                resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_OK);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
