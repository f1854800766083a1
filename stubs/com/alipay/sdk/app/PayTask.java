// Stand-in for Alipay's PayTask (the Alipay SDK is not served on any registry reachable here). Alipay is a
// billing service, so this stand-in never pays: every order answers as not paid ("resultStatus" 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    /**
     * Returns at once, unlike Alipay's blocking call.
     */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "未支付");
        return result;
    }
}
