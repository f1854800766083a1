/*
 * Handles the result of a WeChat authorization request started elsewhere. onCreate registers the
 * app with the WeChat API and hands it the launching intent, and the API then calls onResp. On
 * success with a SendAuth response, a background thread sends the auth code to one of two server
 * endpoints, chosen by the state string: login or account binding. Replies are handled on the UI
 * thread, where session data goes into the shared MyApplication and the activity finishes, while
 * cancellations and errors show a toast and finish.
 */
package com.briritra.skydream.wxapi;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.SPUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler{


	private Context mContext = this;
	private MyApplication app;
	/**
	 * Holds the raw login reply: sendGetData writes it on the worker thread, and the UI-thread
	 * runnable it posts reads it.
	 */
	private String result;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = (MyApplication) this.getApplication();

		String APP_ID = "YOUR_WX_APP_ID";

		IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		api.registerApp(APP_ID);
		// Passes the intent that started this activity to the API, which dispatches it to onReq or
		// onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq baseReq) {
	}

	@Override
	public void onResp(BaseResp baseResp) {

		String result = null;

		// Only ERR_OK sets result to "OK"; every other branch sets a message that is toasted
		// before finishing.
		switch (baseResp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "OK";

			String code = null;
			String state = null;

			// A successful response that is not SendAuth starts no request, and because result is
			// "OK" the activity is not finished here.
			if (baseResp instanceof SendAuth.Resp) {
				SendAuth.Resp newResp = (SendAuth.Resp) baseResp;
				// 用于换取access_token的code，仅在ErrCode为0时有效
				code = newResp.code;

				state = newResp.state;

				// 接收state字段，String类型，用于传递一些自定义字段
				if ("wechat_sdk_login".equals(state)) {

					final String path = "http://api.service.example:8080/index.php?s=/Appi/index/wxreg/key/YOUR_API_KEY/vcode/YOUR_VCODE/code/" + code;

					new Thread(new Runnable() {
						@Override
						public void run() {

							sendGetData(path);
						}
					}).start();

				} else {
					
					// 绑定微信账号
					final String path = "http://app.service.example:8080/index.php?s=/Appi/index/bdwx/key/YOUR_API_KEY/vcode/"
							+ "YOUR_VCODE/code/" + code;

					new Thread(new Runnable() {
						@Override
						public void run() {
							
							// The binding request sends the current session cookie, so it relies
							// on an earlier login having set one.
							final String result = ConnNet.requestByGet(path, app.getCookie());
							
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									
									// An empty reply string is treated as a failed request.
									if(!"".equals(result)){
										try {
											JSONObject js = new JSONObject(result);
											String code = js.getString("code");
											app.setCode(code);
											
										} catch (Exception e) {
											e.printStackTrace();
										}
										// Login is marked true for any non-empty reply, even when
										// the code field could not be read.
										app.setLogin(true);
										finish();
									}else{
										Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
										finish();
									}
								}
							});
						}
					}).start();

				}
			}

			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "ERR_AUTH_DENIED";
			break;
		default:
			result = "unknown";
			break;
		}

		// On success, finishing is left to the network callbacks, so the activity stays open until
		// the reply arrives.
		if (!result.equals("OK")) {
			Toast.makeText(this, result, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * 请求微信登录接口，并在主线程处理返回的用户信息
	 */
	private void sendGetData(final String path) {

		// This call runs on the worker thread started in onResp, and it sends an empty cookie.
		result = ConnNet.requestByGet(path, "");

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				try {
					if (!"".equals(result)) {

						JSONObject js = new JSONObject(result);

						String code = js.getString("code");

						String msg = js.getString("msg");
						
						Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
						
						// Code "1" stores the uid and cookie key in MyApplication, passes the
						// cookie to ConnNet.syncCookie and saves the uid through SPUtils; any
						// other code only shows msg.
						if ("1".equals(code)) {

							JSONObject uinfo = js.getJSONObject("uinfo");

							String uid = uinfo.getString("id");

							String cookie = js.getString("cookiekey");
							
							app.setUid(uid);
							app.setCookie(cookie);
							app.setLogin(true);
							
							ConnNet.syncCookie(cookie);
							
							SPUtils.put(mContext, "uid", uid);
							
							finish();
						}else{
							finish();
						}
					}else{
						Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
						finish();
					}

				} catch (Exception e) {
					// Missing fields or malformed JSON end up here, and the activity still
					// finishes.
					e.printStackTrace();
					finish();
				}
			}
		});

	}
}
