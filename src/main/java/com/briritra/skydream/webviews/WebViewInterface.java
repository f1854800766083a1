/*
 * Gives JavaScript in a WebView a set of native actions. Each @JavascriptInterface method starts a
 * screen or browser, shows a dialog or toast, writes the clipboard or preferences, saves an image,
 * starts WeChat auth or payment, or shares content. Sharing runs in stages: toshare stores the
 * title, link, image and description in fields, checks that WeChat or QQ is installed, and then
 * either opens a share page in UC or QQ Browser or calls shareBySystem. shareBySystem passes to
 * nativeShare1, which downloads every image into the skydream folder on external storage and sends
 * them to the target app. pay posts the order to a server, then parses the reply inside a runnable
 * posted to the UI thread.
 */
package com.briritra.skydream.webviews;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.UpdateManager;
import com.briritra.skydream.chat.ListChat;
import com.briritra.skydream.chat.RedPacket;
import com.briritra.skydream.login.Login;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.widget.CustomDialog;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WebViewInterface {
	private Context mContext;
	private Activity mActivity;
	private String qqBrowser = "com.tencent.mtt";
	private String ucBrowser = "com.UCMobile";
	private String weChat = "com.tencent.mm";
	private String qq = "com.tencent.mobileqq";
	private String qqBrowserClass = "com.tencent.mtt.MainActivity";
	private String ucClass = "com.UCMobile.main.UCMobile";
	/**
	 * Share state written by toshare and read by nativeShare and nativeShare1. In the browser
	 * branches these fields hold URL-encoded values instead of the raw text.
	 */
	private String desc, link, title, imgurl;
	/**
	 * Server reply from the latest pay call. The runnables in pay read this field when they run.
	 */
	private String result ;
	
	/**
	 * The Context creates intents, toasts and system services. The Activity supplies transitions,
	 * the Application object, runOnUiThread and, in pay, the WebViews handler.
	 */
	public WebViewInterface (Context c, Activity a){
		mContext = c;
		mActivity = a;
	}
	//弹出窗口
	@JavascriptInterface
	public void alert(String message){
		// Builds a custom dialog that has a single confirm button, and that button only dismisses
		// it.
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setMessage(message);
		builder.setPositiveButton( "确定",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();	
	}
	//无代码区进入红包泽地
	@JavascriptInterface
	public void enterRed(){
		Intent intent = new Intent(mContext, ListChat.class);
		mContext.startActivity(intent);
		// Runs after startActivity so that the slide animations apply to this transition. This
		// call follows every in-app screen launch in this class.
		mActivity.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}
	//全屏观看视频
	@JavascriptInterface
	public void video(String url){
		Intent intent = new Intent(mContext, FullScreenVideo.class);
		intent.putExtra("url", url);
        mContext.startActivity(intent);
	    mActivity.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}
	//全屏查看h5页面
	@JavascriptInterface
	public void fullweb(String url,String type){
		Intent intent = new Intent(mContext, GameFullScreen.class);
		intent.putExtra("url", url);
		intent.putExtra("type", type);
        mContext.startActivity(intent);
	    mActivity.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}
	//登录获取cookie
	@JavascriptInterface
	public void login(){
		Intent intent = new Intent(mContext, Login.class);
        mContext.startActivity(intent);
        mActivity.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}
	//剪贴板
	@JavascriptInterface
	public void pasteInfo(String infos){
		// Copies the text into the primary clip with the label "simple", replacing whatever was
		// there, then confirms with a toast.
		ClipboardManager cm = (ClipboardManager)mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("simple", infos);
		cm.setPrimaryClip(clipData);
		Toast.makeText(mActivity, "复制信息到剪切板成功！", Toast.LENGTH_SHORT).show();
	}
	//分享接口
	@JavascriptInterface
	public void toshare(String tit,String url,String img,String des,String browser,String shareType){
		title = tit;
		link = url;
		imgurl = img;
		desc = des;
		// Both installed-app checks run on every call, whatever the share type.
		boolean isweChat = getAppExist(weChat);
		boolean isQQ = getAppExist(qq);
		// The browser code picks the route: "0" is system share, "1" is UC, and any other value is
		// QQ Browser. A null browser throws NullPointerException from this string switch.
		switch (browser){
		case "0":           //系统分享
			// Share types "0" and "1" need WeChat, and "2" and "3" need QQ. Any other type passes
			// both checks and goes on to the share step.
			if(!isweChat && (("0".equals(shareType)) || ("1".equals(shareType)))){
				Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
			}else if(!isQQ && (("2".equals(shareType)) || ("3".equals(shareType)))){
				Toast.makeText(mContext, "请先安装QQ", Toast.LENGTH_SHORT).show();
			}else{
				shareBySystem(shareType);
			}
			break;
		case "1":          //UC浏览器分享 
			if(!isweChat && (("0".equals(shareType)) || ("1".equals(shareType)))){
				Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
			}else if(!isQQ && (("2".equals(shareType)) || ("3".equals(shareType)))){
				Toast.makeText(mContext, "请先安装QQ", Toast.LENGTH_SHORT).show();
			}else{
				// If UC is missing, the call falls back to system share, with the fields still
				// holding the raw, unencoded values.
				boolean isUc = getAppExist(ucBrowser);
				if(isUc){
					//当手机中已经存在UC浏览器时
					try {
						// Each value is encoded so that it can be carried as a query parameter. If
						// encoding throws partway through, the fields already encoded keep their
						// encoded value and the rest stay raw.
						title = URLEncoder.encode(tit,"utf-8");
						link = URLEncoder.encode(url,"utf-8");
						imgurl = URLEncoder.encode(img,"utf-8");
						desc= URLEncoder.encode(des,"utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Example: shareType "0" with title "a b" gives ...&y=0&t=a+b&u=... . This UC
					// URL carries an extra uc parameter that the QQ Browser URL lacks.
					String shareUCUrl = "http://app.sharehost.example:8080/appapi/share.php?uc=&y=" 
							+ shareType + "&t=" + title + "&u=" + link + "&i=" + imgurl + "&d=" + desc;
					Intent intent = new Intent(Intent.ACTION_VIEW); 
					intent.setClassName(ucBrowser, ucClass);
					intent.setData(Uri.parse(shareUCUrl));  
					mContext.startActivity(intent); 
				}else{
					shareBySystem(shareType);
				}
			}
			break;
		// Same gating as the UC branch, but the share page opens in the QQ Browser main activity.
		default:         //QQ浏览器分享
			if(!isweChat && (("0".equals(shareType)) || ("1".equals(shareType)))){
				Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
			}else if(!isQQ && (("2".equals(shareType)) || ("3".equals(shareType)))){
				Toast.makeText(mContext, "请先安装QQ", Toast.LENGTH_SHORT).show();
			}else{
				boolean isQQBrowser = getAppExist(qqBrowser);
				if(isQQBrowser){
					//当手机中已经存在QQ浏览器时
					try {
						title = URLEncoder.encode(tit,"utf-8");
						link = URLEncoder.encode(url,"utf-8");
						imgurl = URLEncoder.encode(img,"utf-8");
						desc= URLEncoder.encode(des,"utf-8");
					} catch (Exception e) {
						e.printStackTrace();
					}
					String shareQQUrl =  "http://app.sharehost.example:8080/appapi/share.php?&y="
							+ shareType + "&t=" + title + "&u=" + link + "&i=" + imgurl + "&d=" + desc;
					Intent intent = new Intent(Intent.ACTION_VIEW);  
					intent.setClassName(qqBrowser, qqBrowserClass);  
					intent.setData(Uri.parse(shareQQUrl));  
					mContext.startActivity(intent); 
				}else{
					shareBySystem(shareType);
				}
			}
			break;
		}
	}
	//进入有代码区
	@JavascriptInterface
	public void redRoom(String id,String name){
		// Opens the chat room screen, passing the id and the display name as the title extra.
		Intent in = new Intent(mActivity,RedPacket.class);
		in.putExtra("title", name);
		in.putExtra("id", id);
		mActivity.startActivity(in);
		mActivity.overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
	}
	//保存用户名，密码
	@JavascriptInterface
	public void saveConfig(String username,String password,String cookie){
		// Username and password are saved through SPUtils. The cookie is only held in
		// MyApplication and passed to ConnNet.syncCookie.
		SPUtils.put(mContext, "username", username);
		SPUtils.put(mContext, "password", password);
		MyApplication application = (MyApplication)mActivity.getApplication();
		application.setUsername(username);
		application.setPassword(password);
		application.setCookie(cookie);
		ConnNet.syncCookie(cookie);
	}
	//进入系统浏览器
	@JavascriptInterface
	public void enterBrowser(String url,String type){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri brUrl = Uri.parse(url);
		intent.setData(brUrl);
		// For "sys" or an unrecognised type, the intent stays implicit and the system picks a
		// handler. For "qq" or "uc", the intent targets that browser only if it is installed, and
		// otherwise stays implicit.
		switch(type){
		case "sys":
			break;
		case "qq":
			boolean qq = getAppExist(qqBrowser);
			if(qq){
				intent.setClassName(qqBrowser, qqBrowserClass);
			}
			break;
		case "uc":
			boolean uc = getAppExist(ucBrowser);
			if(uc){
				intent.setClassName(ucBrowser, ucClass);
			}  
			break;	
		}
		mActivity.startActivity(intent);
	}
	//保存图片
	@JavascriptInterface
	public void savePic(String path){
		// getPicture returns null when the network flag is off, when the download fails, or when
		// the data cannot be decoded.
		Bitmap bp = getPicture(path);
		if(bp == null){
			Toast.makeText(mActivity, "保存失败!", Toast.LENGTH_SHORT).show();
			return;
		}
		String s = path.substring(path.lastIndexOf("/") + 1);   //含有后缀名的文件名
		String p = Environment.getExternalStorageDirectory() + "/skydream/";
		File file1 = new File(p);
		if(!file1.exists()){
			// mkdir creates only the last folder level, under the external storage root.
			file1.mkdir();
		}
		File mm = new File(p, s);
		try {
			if(!mm.exists()){
				mm.createNewFile();
			}
			FileOutputStream fop = new FileOutputStream(mm);
			try {
				bp.compress(Bitmap.CompressFormat.JPEG, 100, fop);
				fop.flush();
			} finally {
				fop.close();
			}
			Toast.makeText(mActivity, "保存成功!", Toast.LENGTH_SHORT).show();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "保存失败!", Toast.LENGTH_SHORT).show();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(mActivity, "保存失败!", Toast.LENGTH_SHORT).show();
			return;
		}
		//插入相册	
		mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mm)));
	}
	//检查更新
	@JavascriptInterface
	public void update(){
		MyApplication application = (MyApplication)mActivity.getApplication();
		// The check-update flag is set before the UpdateManager begins its network work.
		application.setCheckUpdate(true);
		UpdateManager updateManager = new UpdateManager(mContext, mActivity);
		updateManager.connectToNetwork();
	}
	//进入微信
	@JavascriptInterface
	public void enterWX(){
		boolean isWX = getAppExist(weChat);
		if(isWX){
			// Launches WeChat's default entry activity, and only after the install check passes.
			Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(weChat);
			mActivity.startActivity(intent);
		}else{
			Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
		}
	}
	//微信授权
	@JavascriptInterface
	public void bindWX(){
		// The same app ID must be registered here and used for the request.
		String APP_ID = "YOUR_WECHAT_APP_ID";
		// 通过WXAPIFactory工厂，获取IWXAPI的实例  
		IWXAPI wxapi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
		// 将应用的appId注册到微信
		wxapi.registerApp(APP_ID);  
		if(!wxapi.isWXAppInstalled()){ 
			//判断用户是否已安装微信
			Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
		} else {	 
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			// Requests the user-info scope. The SDK returns this state string with the auth
			// response, so the reply can be matched to this bind request.
			req.state = "wechat_sdk_bind";
			wxapi.sendReq(req);
		}
	}
	//支付接口
	@JavascriptInterface
	public void pay(String m,String order,String sk,String tit){
		// Form body built without encoding, for example type=ALIPAY&order=42&money=9.9&tit=vip.
		String data = "type=" + m
					+ "&order=" + order  
					+ "&money=" + sk 
					+ "&tit=" + tit;
		// The network call runs on the thread that called the bridge method, and its reply is kept
		// in the field for the runnables below.
		result = ConnNet.getInformation("http://app.sharehost.example/appapi/pay/apppay.php", data);
		// An empty reply ends the call with no feedback.
		if(!result.equals("")){
			switch (m){
				case "ALIPAY":
					// Only the JSON parsing is posted to the UI thread. A reply whose s is not "1"
					// is ignored quietly.
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(!"".equals(result)){
									JSONObject json = new JSONObject(result);
									String s = json.getString("s");
									if("1".equals(s)){
										// For Alipay, v is the signed order string that payV2
										// takes.
										final String v = json.getString("v");
										Runnable payRunnable = new Runnable() {  
									 		 @Override  
									  		 public void run() {  
									  			PayTask alipay = new PayTask(mActivity);
									  			// payV2 blocks until the Alipay flow ends, which is
									  			// why it runs on its own thread. The local result
									  			// map here hides the field of the same name.
									  			Map<String, String> result = alipay.payV2 (v,true);
									  		
									  			Message msg = new Message();
									  			// The result map goes to the WebViews handler with
									  			// what set to 3, so mActivity must be a WebViews or
									  			// the cast fails.
									  			msg.what = 3;
									  			msg.obj = result;
									  			WebViews wv = (WebViews)mActivity;
									  			wv.mHandler.sendMessage(msg);
									  		}  
										};				  		  
										Thread payThread = new Thread(payRunnable);  
										payThread.start();  
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
					break;
				default:
					// Any method other than ALIPAY is handled as WeChat Pay.
					boolean isWX = getAppExist(weChat);
					if(isWX){
						String APP_ID = "YOUR_WECHAT_APP_ID";
						//通过WXAPIFactory工厂，获取IWXAPI的实例  
						IWXAPI wxapi = WXAPIFactory.createWXAPI(mContext, APP_ID, true);
						// 将应用的appId注册到微信
						wxapi.registerApp(APP_ID);
						// The pay method is recorded in MyApplication before the request goes out.
						MyApplication.payWay = "WXPAY";
						mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								if(!"".equals(result)){
									JSONObject json = new JSONObject(result);
									String s = json.getString("s");
									if("1".equals(s)){
										// Here v is a JSON object whose appid, partnerid,
										// prepayid, package, noncestr, timestamp and sign values
										// fill PayReq. A missing key throws JSONException, which
										// is caught, so no request is sent.
										JSONObject js = json.getJSONObject("v");
										PayReq request = new PayReq();
										request.appId = js.getString("appid");
										request.partnerId = js.getString("partnerid");
										request.prepayId= js.getString("prepayid");
										request.packageValue = js.getString("package");
										request.nonceStr= js.getString("noncestr");
										request.timeStamp= js.getString("timestamp");
										request.sign= js.getString("sign");
										wxapi.sendReq(request);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						});
					}else{
						Toast.makeText(mContext, "请先安装微信", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	}
	//获取网络图片
	private Bitmap getPicture(String path){
		Bitmap bitmap = null;
		// With the network flag off, no request is made and null is returned.
		if (MyApplication.networkState) {
			try {
				URL imgUrl = new URL(path);
				URLConnection conn = imgUrl.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		return bitmap;
	}
	//判断某个应用app是否存在
	private boolean getAppExist(String packageNames){
		// Scans every installed package for an exact name match. A null list gives false.
		List<PackageInfo> packages = mContext.getPackageManager().getInstalledPackages(0);
		if(packages != null){  
			for(int i=0;i<packages.size();i++){ 
			   String pn = packages.get(i).packageName;  
			   if(pn.equals(packageNames)){
				   return true;
			   }
			}  
		}
		return false;
	}
	//系统分享
	private void shareBySystem(String shareType){
		String mm="com.tencent.mm.ui.tools.ShareImgUI";//微信好友分享类
		String mmt="com.tencent.mm.ui.tools.ShareToTimeLineUI";//微信朋友圈分享类
		String qqFri="com.tencent.mobileqq.activity.JumpActivity";
		// Types "0" and "1" send to the WeChat friend and timeline share screens, and "2" sends to
		// QQ. Type "3" and unknown types do nothing.
		switch (shareType) {
		case "0":
			nativeShare1(weChat,mm);
			break;
		case "1":
			nativeShare1(weChat,mmt);
		    break;
		case "2":
			nativeShare1(qq,qqFri);
			break;
		case "3":
		    break;
		}					
	}
	//系统分享方法，包名、类名
	private void nativeShare(String packageNames,String packageClassName){
		// Single-image variant. It writes imgurl to a fixed 1.jpg, replacing the previous file,
		// and sends one stream to the given component.
		String p = Environment.getExternalStorageDirectory() + "/skydream/";
		File file1 = new File(p);
		if(!file1.exists()){
			file1.mkdir();
		}
		Bitmap bitmap = null;
		File file = new File(p, "1.jpg");
		// Nothing is downloaded or sent while the network flag is off.
		if (MyApplication.networkState) {
			try {
				URL imgUrl = new URL(imgurl);
				URLConnection conn = imgUrl.openConnection();
				conn.connect();
				InputStream is = conn.getInputStream();
				bitmap = BitmapFactory.decodeStream(is);
				is.close();
				if(!file.exists()){
					file.createNewFile();
				}
				FileOutputStream fop = new FileOutputStream(file);			
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
				fop.flush();
				fop.close();	
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
			if(bitmap != null && (!bitmap.isRecycled())){
				bitmap.recycle();
			}
			// The intent is sent even if the download failed, pointing at whatever 1.jpg holds at
			// that time.
			Intent intent = new Intent(Intent.ACTION_SEND);//单图分享
			ComponentName comp = new ComponentName(packageNames,packageClassName);
			intent.setComponent(comp);
			intent.setType("image/*");  
			intent.putExtra(Intent.EXTRA_STREAM,Uri.fromFile(file)); 
			intent.putExtra("Kdescription",title + "\n☟☟点击查看详情☟☟\r\n" + link);//分享标题
			mContext.startActivity(intent);
		}
	}
	//系统分享微信，多图包名、类名
	private void nativeShare1(String packageNames,String packageClassName){
		// Targets the given component directly, so the chooser is skipped.
		ComponentName comp = new ComponentName(packageNames,packageClassName);
		Intent intent = new Intent();
		intent.setComponent(comp);
		intent.setAction(Intent.ACTION_SEND_MULTIPLE);//多图分享 
		intent.setType("image/*");  
		intent.putExtra("Kdescription", title + "\n☟☟点击查看详情☟☟\r\n" + link); 
		String[] m = imgurl.split("\\|");	
		String p = Environment.getExternalStorageDirectory() + "/skydream/";
		File file1 = new File(p);
		if(!file1.exists()){
			file1.mkdir();
		}
		Bitmap bitmap = null;
		ArrayList<Uri> imageUris = new ArrayList<Uri>();
		for(String aa:m){
			// Two URLs that end in the same file name write to the same file.
			String s = aa.substring(aa.lastIndexOf("/") + 1);   //含有后缀名的文件名
			try {
				URL url = new URL(aa);
				URLConnection connection = url.openConnection();
				connection.connect();
				InputStream inputStream = connection.getInputStream();
		        // If decoding returns null, compress throws, and that image is skipped without a
		        // URI being added.
		        bitmap = BitmapFactory.decodeStream(inputStream);
		        inputStream.close();
		        File mm = new File(p, s);
		        if(!mm.exists()){
		        	mm.createNewFile();
		        }
		        FileOutputStream fop = new FileOutputStream(mm);	
		        try {
		        	bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
		        	fop.flush();
		        } finally {
		        	fop.close();
		        }
		        Uri imageUri = Uri.fromFile(mm);
		        imageUris.add(imageUri);
		    } catch (Exception e) {
	            e.printStackTrace();
	        }
		}
        // The share is sent with the URIs that succeeded, and the list can be empty.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageUris);
        mActivity.startActivity(intent);
        if(bitmap != null && (!bitmap.isRecycled())){
			bitmap.recycle();
		}
	}
}
