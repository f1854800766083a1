/*
 * Home screen. It loads the start page in a JavaScript-enabled WebView that exposes an "app"
 * bridge to page scripts, then starts an update check. When the application holds a pushed page
 * address, it opens that page in WebViews on top of the home screen.
 */
package com.briritra.skydream;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briritra.skydream.webviews.WebViewInterface;
import com.briritra.skydream.webviews.WebViews;
import com.umeng.message.PushAgent;

public class MainActivity extends Activity {
    public static final String HOME_URL = "http://app.vendor.example/";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        PushAgent.getInstance(this).onAppStart();

        WebView webView = (WebView) findViewById(R.id.main_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach WebViewInterface under the name "app". This activity is passed twice,
        // once as the activity and once as the context.
        webView.addJavascriptInterface(new WebViewInterface(this, this), "app");
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(HOME_URL);

        // 启动时检查更新
        new UpdateManager(this, this).connectToNetwork();

        // 打开推送消息的页面
        MyApplication app = (MyApplication) getApplication();
        // An empty URL means no pushed page is waiting, so only a non-empty value opens WebViews
        // with it in the "url" extra.
        if (!"".equals(app.getUrl())) {
            Intent intent = new Intent(this, WebViews.class);
            intent.putExtra("url", app.getUrl());
            startActivity(intent);
        }
    }
}
