/*
 * Shows the page named by the intent's "url" extra in a WebView and links that page to native
 * sharing, back navigation and payment or login callbacks. Page scripts write share data into this
 * activity's fields through the "webShare" and "app" JavaScript objects, and mHandler moves their
 * requests onto the UI thread. After each page load the page's getShareInfo1 is called, and a
 * reported non-empty title reveals the share bar. Share buttons and grid items first post uid and
 * aid to a remote endpoint on a worker thread, then on the UI thread either launch a share target
 * or show the server's reply in a dialog. A title list mirrors WebView history so back steps can
 * restore the heading.
 */
package com.briritra.skydream.webviews;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.widget.CustomDialog;
import com.umeng.message.PushAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that hosts the page and handles the back button and both share buttons through its own
 * onClick.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebViews extends Activity implements OnClickListener {
	public Button back;	
	public Button share_btn;
	public Button imageShare;
	public LinearLayout bottomLayout;
	private TextView title_tv, share_tv;
	private WebView webView;
	private MyApplication app;
	private ImageView imageViewNoNet;
	private String url;
	private ProgressBar bar;
	/**
	 * Share data for the current page, cleared at every page start and filled from JavaScript; a
	 * non-empty txtShare switches shareSocial to the browser path and makes getAid return the page
	 * address.
	 */
	private String title, desc, imgUrl, link, txtShare;
	/**
	 * Comma list giving the order in which share targets are tried; it must equal one of the
	 * labels in shareSocial's switch, otherwise that switch launches nothing.
	 */
	private String shareOrder;
	/**
	 * Titles in the order the page reported them; the last entry is the one on screen and back
	 * steps remove it.
	 */
	private List<String> webTitles;
	private PopupWindow popupWindow;
	private ImageView pop_diss;
	private String imagePath;
	/**
	 * Fixed download target imagePath/1.jpg, so each image share overwrites the previous image.
	 */
	private File temp;
	private String shareType, title1, desc1, link1, imgUrl1;
	private String resultstr;
	
	private List<Map<String, Object>> data_list;
	private SimpleAdapter simpleAdapter;
	/**
	 * Parallel arrays for the share grid; a grid position indexes both, and the adapter loop runs
	 * over icon.length, so iconNames needs at least as many entries.
	 */
	private int[] icon = {R.drawable.share_weixin, R.drawable.share_weixin_friend, R.drawable.share_qq, R.drawable.share_qqzone};
	private String[] iconNames = {"微信朋友圈", "发送给朋友", "QQ好友", "QQ空间"};
	/**
	 * Context handed to the dialog builders.
	 */
	private Context mContext = this;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webviews);
		PushAgent.getInstance(this).onAppStart();
		
		app = (MyApplication) getApplication();
		
		webView = (WebView) findViewById(R.id.webview_view);
		back = (Button) findViewById(R.id.back_news);
		imageShare = (Button) findViewById(R.id.imageshare_btn);
		share_btn = (Button) findViewById(R.id.share_btn);
		title_tv = (TextView) findViewById(R.id.webview_tv);
		bottomLayout = (LinearLayout) findViewById(R.id.webview_bottomlayout);
		share_tv = (TextView) findViewById(R.id.share_tv);
		imageViewNoNet = (ImageView) findViewById(R.id.webviews_nonetimage);
		bar = (ProgressBar) findViewById(R.id.myProgressBar);
		webTitles = new ArrayList<String>();
		
		// 获取分享浏览器顺序配置
		SharedPreferences sharedPreferences = getSharedPreferences("userinfo", Activity.MODE_PRIVATE);
		// An empty stored value falls back to the default order below.
		shareOrder = sharedPreferences.getString("shareBrowser", "");
		if (shareOrder.equals("")) {
			shareOrder = "uc,sys,qq";
		}
		
		// SD卡缓存目录
		imagePath = Environment.getExternalStorageDirectory() + "/skydream";
		// Creates the folder that nativeShare writes its image into.
		File file = new File(imagePath);
		if (!file.exists()) {
			file.mkdir();
		}
		
		// JavaScript must be on before loading so the bridge objects and the getShareInfo1 call
		// work.
		webView.getSettings().setJavaScriptEnabled(true);
		
		// 分享的js对象
		webView.addJavascriptInterface(new ShareObject(), "webShare");		
		// Both objects are invoked on the WebView's bridge thread, not the UI thread, so any view
		// work they do goes through runOnUiThread or mHandler.
		webView.addJavascriptInterface(new MyObject(this, this), "app");
	
		
		url = getIntent().getStringExtra("url");	
		// Network state is read once here; while offline a placeholder replaces the WebView and
		// tapping it retries the same url.
		if (!MyApplication.networkState) {
			imageViewNoNet.setVisibility(View.VISIBLE);
			webView.setVisibility(View.GONE);
		} else {
			webView.loadUrl(url);
			app.setUrl("");
		}		
		
		imageViewNoNet.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (MyApplication.networkState) {
					imageViewNoNet.setVisibility(View.GONE);
					webView.setVisibility(View.VISIBLE);
					webView.loadUrl(url);
				}
			}
		});
		
		// 不使用缓存
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Each received title is shown and appended to webTitles; the progress bar hides at 100
		// and reappears for any lower value.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				title_tv.setText(title);				
				// A page that reports its title more than once adds one entry per report, so one
				// back step may only drop a duplicate.
				webTitles.add(title);
			}
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (newProgress == 100) {
					bar.setVisibility(View.GONE);
				} else {
					if (View.GONE == bar.getVisibility()) {
						bar.setVisibility(View.VISIBLE);
					}
				}
				bar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
		
		// webview下载文件交给外部应用打开
		webView.setDownloadListener(new DownloadListener() {
			
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				// Downloads leave the WebView: the URL is handed to whatever app answers
				// ACTION_VIEW.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				title = "";
				desc = "";
				link = "";
				imgUrl = "";
				txtShare = "";
				title1 = "";
				desc1 = "";
				link1 = "";
				imgUrl1 = "";
				shareType = "";
				bottomLayout.setVisibility(View.GONE);
				imageShare.setVisibility(View.GONE);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Runs the page's getShareInfo1; pages that define it and call webShare.getInfo
				// fill the share fields, and others leave the bar hidden.
				webView.loadUrl("javascript:getShareInfo1()");
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false keeps every link navigation inside this WebView.
				return false;
			}
		});
		
		back.setOnClickListener(this);
		imageShare.setOnClickListener(this);
		share_btn.setOnClickListener(this);
		
		// The popup is built once here and reused by every share button and by the page's share
		// call.
		createPopWindow();
	}
	
	@Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if (webView.canGoBack()) {
				 webView.goBack();
				 // Keeps at least one title so the get after removal always has an element.
				 if (webTitles.size() > 1) {
					 webTitles.remove(webTitles.size() - 1);
					 title_tv.setText(webTitles.get(webTitles.size() - 1));
				 }
				 return true;
			 } else {
				 finish();
			 }
		 }
		 return super.onKeyDown(keyCode, event);
	 }
	
	/**
	 * Builds the full-screen share grid from icon and iconNames and wires its dismiss button and
	 * item taps.
	 */
	private void createPopWindow() {
		// 自定义界面生成
		View contentView = getLayoutInflater().inflate(R.layout.popwindow, null);
		GridView gridView = (GridView) contentView.findViewById(R.id.gview);
		pop_diss = (ImageView) contentView.findViewById(R.id.pop_dismiss);
		
		data_list = new ArrayList<Map<String, Object>>();
		String[] from = {"image", "text"};
		int[] to = {R.id.popitem_imageview, R.id.popitem_textview};
		
		for (int i=0; i<icon.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("image", icon[i]);
			map.put("text", iconNames[i]);
			data_list.add(map);
		}
		
		// Maps each item's "image" key to the image view and "text" key to the text view.
		simpleAdapter = new SimpleAdapter(this, data_list, R.layout.pop_tab_item_view, from, to);
		gridView.setAdapter(simpleAdapter);
		
		// 生成popupwindow
		popupWindow = new PopupWindow(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Focusable so the popup receives touches and keys while shown.
		popupWindow.setFocusable(true);
		ColorDrawable colorDrawable = new ColorDrawable(0x0B000000);
		popupWindow.setBackgroundDrawable(colorDrawable);
		
		// 关闭popupwindow
		pop_diss.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}
				// Returning false lets the touch reach any other handler after dismissing.
				return false;
			}
		});
		
		// 分享动作
		gridView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position selects class_id and share type: position 0 posts class_id 1 with type
				// 1, position 1 posts class_id 0 with type 0, positions 2 and 3 keep their own
				// index; each first checks that the target package is installed.
				switch (position) {
				case 0:
					if (!getBrowserExist("com.tencent.mm")) {
						Toast.makeText(WebViews.this, "请安装微信后进行分享...", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// aid is read here on the UI thread because getAid calls webView.getUrl, which
					// must not run on the worker thread.
					final String aid1 = getAid();
					Thread thread1 = new Thread() {
						@Override
						public void run() {
							String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fxclass_post/key/YOUR_KEY/vcode/YOUR_VCODE";
							String postData = "uid=" + app.getUid() + "&aid=" + aid1 + "&class_id=1";
							sendItemPostResult(path, postData, 1);
						}
					};
					thread1.start();
					break;

				case 1:
					if (!getBrowserExist("com.tencent.mm")) {
						Toast.makeText(WebViews.this, "请安装微信后进行分享...", Toast.LENGTH_SHORT).show();
						return;
					}
					
					final String aid2 = getAid();
					Thread thread2 = new Thread() {
						@Override
						public void run() {
							String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fxclass_post/key/YOUR_KEY/vcode/YOUR_VCODE";
							String postData = "uid=" + app.getUid() + "&aid=" + aid2 + "&class_id=0";
							sendItemPostResult(path, postData, 0);
						}
					};
					thread2.start();
					break;
					
				case 2:
					if (!getBrowserExist("com.tencent.mobileqq")) {
						Toast.makeText(WebViews.this, "请安装QQ后进行分享...", Toast.LENGTH_SHORT).show();
						return;
					}
					
					final String aid3 = getAid();
					Thread thread3 = new Thread() {
						@Override
						public void run() {
							String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fxclass_post/key/YOUR_KEY/vcode/YOUR_VCODE";
							String postData = "uid=" + app.getUid() + "&aid=" + aid3 + "&class_id=2";
							sendItemPostResult(path, postData, 2);
						}
					};
					thread3.start();
					break;
					
				case 3:
					if (!getBrowserExist("com.tencent.mobileqq")) {
						Toast.makeText(WebViews.this, "请安装QQ后进行分享...", Toast.LENGTH_SHORT).show();
						return;
					}
					
					final String aid4 = getAid();
					Thread thread4 = new Thread() {
						@Override
						public void run() {
							String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fxclass_post/key/YOUR_KEY/vcode/YOUR_VCODE";
							String postData = "uid=" + app.getUid() + "&aid=" + aid4 + "&class_id=3";
							sendItemPostResult(path, postData, 3);
						}
					};
					thread4.start();
					break;

				default:
					break;
				}

			}
		});
	}
	
	/**
	 * Runs on a worker thread; the reply "1" shows nothing, and any other reply is shown as the
	 * dialog's message.
	 */
	private void sendSharePostResult(final String path, final String postData) {
		final String result = ConnNet.getInformation(path, postData);
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (!result.equals("1")) {
					postShareDialog(result);
				}
			}
		});
	}
	
	/**
	 * Runs on a worker thread; the reply "1" shares at once, and any other reply is shown in a
	 * dialog whose "continue" button still shares with the same type.
	 */
	private void sendItemPostResult(final String path, final String postData, final int type) {
		final String result = ConnNet.getInformation(path, postData);
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (result.equals("1")) {
					shareSocial(type);
				} else {
					postItemDialog(result, type);
				}
			}
		});
	}
	
	private void postShareDialog(String result) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle("友情提示");
		builder.setMessage("\t\t" + result);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	private void postItemDialog(String result, final int type) {
		CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
		builder.setTitle("友情提示");
		builder.setMessage("\t\t" + result);
		builder.setNegativeButton("继续分享", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				shareSocial(type);
			}
		});
		builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_news:
			if (webView.canGoBack()) {
				webView.goBack();
				if (webTitles.size() > 1) {
					webTitles.remove(webTitles.size() - 1);
					title_tv.setText(webTitles.get(webTitles.size() - 1));
				}
			} else {
				finish();
			}		
			break;
			
		case R.id.imageshare_btn:
			popupWindow.showAtLocation((View) findViewById(R.id.imageshare_btn), Gravity.BOTTOM, 0, 0);
			final String aid = getAid();
			Thread thread1 = new Thread() {
				@Override
				public void run() {
					String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fx_post/key/YOUR_KEY/vcode/YOUR_VCODE";
					String postData = "uid=" + app.getUid() + "&aid=" + aid;
					sendSharePostResult(path, postData);
				}
			};
			thread1.start();
			break;

		case R.id.share_btn:
			popupWindow.showAtLocation((View) findViewById(R.id.share_btn), Gravity.BOTTOM, 0, 0);
			final String aid1 = getAid();
			Thread thread2 = new Thread() {
				@Override
				public void run() {
					String path = "http://api.sharehost.example:8080/index.php?s=/Appi/index/fx_post/key/YOUR_KEY/vcode/YOUR_VCODE";
					String postData = "uid=" + app.getUid() + "&aid=" + aid1;
					sendSharePostResult(path, postData);
				}
			};
			thread2.start();
			break;
			
		default:
			break;
		}
	}
	
	private String getAid() {
		// 有分享文案时以当前页面地址作为aid
		String aid = "";
		String url = webView.getUrl();
		if (!txtShare.equals("")) {
			try {
				aid = URLEncoder.encode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		return aid;
	}
	
	/**
	 * With share text, tries browsers in shareOrder and falls back to native share; without it,
	 * always uses shareNativeWays1.
	 */
	private void shareSocial(int type) {
		if (!txtShare.equals("")) {
			String t = "", u = "", i = "", d = "";
			String UCpackageName = "com.UCMobile";
			String UCclassName = "com.UCMobile.main.UCMobile";
			Intent intent = new Intent("android.intent.action.VIEW");
			try {
				// A null field throws inside encode, and the catch leaves that value and every
				// later one empty.
				t = URLEncoder.encode(title, "utf-8");
				u = URLEncoder.encode(link, "utf-8");
				i = URLEncoder.encode(imgUrl, "utf-8");
				d = URLEncoder.encode(desc, "utf-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The two share URLs differ only by the leading "uc=" parameter; ajaxurl2 goes to the
			// UCpackageName browser, ajaxurl to the "com.tencent.mtt" one.
			String ajaxurl = "http://app.sharehost.example:8080/appapi/share.php?&y=" + type + "&t=" + t + "&u=" + u + "&i=" + i + "&d=" + d;
			String ajaxurl2 = "http://app.sharehost.example:8080/appapi/share.php?uc=&y=" + type + "&t=" + t + "&u=" + u + "&i=" + i + "&d=" + d;
			switch (shareOrder) {
			case "uc,sys,qq":
				if (getBrowserExist(UCpackageName)) {
					intent.setClassName(UCpackageName, UCclassName);
					intent.setData(Uri.parse(ajaxurl2));
					startActivity(intent);
				} else {
					shareNativeWays(type);
				}

				break;

			case "uc,qq,sys":
				if (getBrowserExist(UCpackageName)) {
					intent.setClassName(UCpackageName, UCclassName);
					intent.setData(Uri.parse(ajaxurl2));
					startActivity(intent);
				} else if (getBrowserExist("com.tencent.mtt")) {
					intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
					intent.setData(Uri.parse(ajaxurl));
					startActivity(intent);
				} else {
					shareNativeWays(type);
				}

				break;

			case "qq,uc,sys":
				if (getBrowserExist("com.tencent.mtt")) {
					intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
					intent.setData(Uri.parse(ajaxurl));
					startActivity(intent);
				} else if (getBrowserExist(UCpackageName)) {
					intent.setClassName(UCpackageName, UCclassName);
					intent.setData(Uri.parse(ajaxurl2));
					startActivity(intent);
				} else {
					shareNativeWays(type);
				}
				break;

			// This order never tries UCpackageName; without the first browser it goes straight to
			// native share.
			case "qq,sys,uc":
				if (getBrowserExist("com.tencent.mtt")) {
					intent.setClassName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
					intent.setData(Uri.parse(ajaxurl));
					startActivity(intent);
				} else {
					shareNativeWays(type);
				}
				break;
				
			// Orders starting with "sys" skip both browsers.
			case "sys,qq,uc":
				shareNativeWays(type);
				break;
				
			case "sys,uc,qq":
				shareNativeWays(type);
				break;
				
			default:
				break;
			}
		} else {
			shareNativeWays1(type);
		}
	}
	
	/**
	 * Types 0 and 2 send title and link as text, type 1 sends the downloaded image; other types
	 * match no case and launch nothing.
	 */
	private void shareNativeWays(int type) {
		switch (type) {
		case 0:
			nativeShare2("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
			break;
			
		case 1:
			nativeShare("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
			break;
			
		case 2:
			nativeShare2("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
			break;

		default:
			break;
		}
	}
	
	/**
	 * Same targets as shareNativeWays, but every type sends the downloaded image.
	 */
	private void shareNativeWays1(int type) {
		switch (type) {
		case 0:
			nativeShare("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
			break;
			
		case 1:
			nativeShare("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
			break;
			
		case 2:
			nativeShare("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
			break;

		default:
			break;
		}
	}
	
	/**
	 * Linear scan of installed packages for an exact name match; used for any package, not only
	 * browsers.
	 */
	private boolean getBrowserExist(String packagesNames) {
		PackageManager packageManager = getPackageManager();
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		String packageName = "";
		if (packageInfos != null) {
			for (int i=0; i<packageInfos.size(); i++) {
				packageName = packageInfos.get(i).packageName;
				if (packageName.equals(packagesNames)) {
					return true;
				}
			}			
		}
		return false;
	}
	
	/**
	 * Downloads imgUrl to temp on a worker thread, then starts an explicit ACTION_SEND with the
	 * file and a caption; a non-200 response does nothing, and any exception shows a failure toast
	 * on the UI thread.
	 */
	private void nativeShare(final String packageNames, final String packageClassName) {
		
		temp = new File(imagePath, "1.jpg");
		new Thread() {
			
			@Override
			public void run() {
				try {
					URL url = new URL(imgUrl);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();
					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						long size = conn.getContentLength();
						InputStream in = conn.getInputStream();
						byte[] buffer = new byte[1024];	
						OutputStream out = new FileOutputStream(temp);
						try {
		                    int offest = 0;
		                    // Copies in 1 KB chunks until read returns -1.
		                    while ((offest = in.read(buffer)) != -1) {
		                        out.write(buffer, 0, offest);
		                    }
		                    out.flush();
						} finally {
		                    out.close();
		                    in.close();
		                    conn.disconnect();
						}
	                    
	                    Intent shareIntent2 = new Intent(Intent.ACTION_SEND);  
	                    if (temp != null && temp.exists() && temp.isFile()) {
	                        shareIntent2.setType("image/*");
	                        Uri uri = Uri.fromFile(temp);
	                        shareIntent2.putExtra(Intent.EXTRA_STREAM, uri);
	                    }
	                    ComponentName comp = new ComponentName(packageNames, packageClassName);  
	                    shareIntent2.setComponent(comp);  
	                    shareIntent2.setType("image/*");  
	                    shareIntent2.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(temp));  
	                    shareIntent2.putExtra("Kdescription", title + "\n☟☟点击查看详情☟☟\r\n" + link + "/");
	                    startActivity(shareIntent2);
					}
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(WebViews.this, "分享失败!", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Sends title and link joined by a line break as plain text to the given component, on the
	 * calling thread.
	 */
	private void nativeShare2(String packageNames2, String packageClassNames2) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);  
        ComponentName comp = new ComponentName(packageNames2, packageClassNames2);  
        sendIntent.setComponent(comp); 
        sendIntent.putExtra(Intent.EXTRA_TEXT, title + "\r\n" + link);  
        sendIntent.setType("text/plain");  
        startActivity(sendIntent);
	}
	
	class MyObject extends WebViewInterface{

		private MyObject(Context mContext, Activity mActivity) {
			super(mContext, mActivity);
		}

		@JavascriptInterface
		public void share(String tit, String url, String img, String des){
			title = tit;
			link = url;
			imgUrl = img;
			desc = des;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					popupWindow.showAtLocation((View) findViewById(R.id.share_btn), Gravity.BOTTOM, 0, 0);
				}
			});
		}
		
		@JavascriptInterface
		public void pageGoback() {
			Message message = new Message();
			message.what = 1;
			mHandler.sendMessage(message);
		}
		
		@JavascriptInterface
		public void pageClose() {
			Message message = new Message();
			message.what = 2;
			mHandler.sendMessage(message);
		}

		@Override
		public void update() {
		}
	}
	
	/**
	 * Receives the page's share data from getShareInfo1; only a non-empty title posts message 0 to
	 * show the share bar.
	 */
	class ShareObject{
		@JavascriptInterface
		public void getInfo(String stitle, String sdesc, String fulllink, String imageurl, String appfx){
			title = stitle;
			desc = sdesc;
			link = fulllink;
			imgUrl = imageurl;
			txtShare = appfx;
			if (!title.equals("")) {
				Message message = new Message();
				message.what = 0;
				mHandler.sendMessage(message);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		webView.onResume();	
		if (app.payWay.equals("WXPAY")) {
			app.payWay = "";
			if (app.WXPayState) {
				webView.loadUrl("javascript:dopay_ok(1)");
            	app.WXPayState = false;
			} else {
				webView.loadUrl("javascript:dopay_ok(0)");
			}
		}

		if (app.getLogin()) {	
			webView.loadUrl("javascript:dowx(" + app.getCode() + ")");
			app.setLogin(false);
		}		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		webView.onPause();		
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		webTitles.clear();
		webView.clearCache(true);
		webView.destroy();
		mHandler.removeMessages(0);
		mHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread: 0
	 * shows the share bar, 1 steps back, 2 finishes, 3 reports a payment result.
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				bottomLayout.setVisibility(View.VISIBLE);
				imageShare.setVisibility(View.VISIBLE);
				share_tv.setText(txtShare);
				break;

			case 1:
				if (webView.canGoBack()) {
					webView.goBack();
					if (webTitles.size() > 1) {
						webTitles.remove(webTitles.size() - 1);
						title_tv.setText(webTitles.get(webTitles.size() - 1));
					}
				}
				break;
				
			case 2:
				finish();
				break;
				
			case 3:
				// Takes the four characters after "Status=", e.g. "a;Status=9000;b" gives "9000"
				// and calls dopay_ok(1); any other code calls dopay_ok(0).
				String result = String.valueOf(msg.obj);
				int status = result.indexOf("Status=");
	            String substring = result.substring(status + 7);
	            String status2 = substring.substring(0, 4);
	            
	            if ("9000".equals(status2)) {//成功回调
	            	webView.loadUrl("javascript:dopay_ok(1)");
	            } else{
	            	webView.loadUrl("javascript:dopay_ok(0)");
	            }
				break;
			default:
				break;
			}
		}
	};

}
