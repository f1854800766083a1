/*
 * Receives WeChat pay results. onCreate hands its launching intent to the WeChat API, which calls
 * back into onResp. onResp stores success or failure in MyApplication.WXPayState and closes the
 * activity at once. onReq ignores incoming requests.
 */
package com.briritra.skydream.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.briritra.skydream.MyApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调，WebViews在onResume时通知页面dopay_ok
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		String APP_ID = "YOUR_WECHAT_APP_ID";

		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {
		// Only ERR_OK counts as success; a cancel or any error stores false.
		MyApplication.WXPayState = baseResp.errCode == BaseResp.ErrCode.ERR_OK;
		finish();
	}
}
