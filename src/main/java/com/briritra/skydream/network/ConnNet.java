/*
 * Blocking HTTP helpers plus account housekeeping. getInformation posts a form, and requestByGet
 * sends a GET with an optional cookie. Both go through open for 10-second timeouts and readBody
 * for the UTF-8 body, and both report any failure as "". syncCookie gives the login cookie to the
 * WebView cookie store for the home URL. clearUserInfo empties the saved and in-memory account,
 * then replaces the current screen with Login.
 */
package com.briritra.skydream.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import com.briritra.skydream.MainActivity;
import com.briritra.skydream.MyApplication;
import com.briritra.skydream.login.Login;
import com.briritra.skydream.utils.SPUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ConnNet {

    /**
     * POST表单请求，失败时返回""
     */
    public static String getInformation(String path, String content) {
        try {
            HttpURLConnection conn = open(path);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream os = conn.getOutputStream();
            // content must already be form-encoded. For example, the password se&c+ret has to
            // arrive as se%26c%2Bret, or the server reads an extra field and a space.
            os.write(content.getBytes("utf-8"));
            os.close();
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 带cookie的GET请求，失败时返回""
     */
    public static String requestByGet(String path, String cookie) {
        try {
            HttpURLConnection conn = open(path);
            // A null or empty cookie sends no Cookie header at all.
            if (cookie != null && !"".equals(cookie)) {
                conn.setRequestProperty("Cookie", cookie);
            }
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * 把登录cookie同步给网页
     */
    public static void syncCookie(String cookie) {
        CookieManager.getInstance().setCookie(MainActivity.HOME_URL, cookie);
    }

    /**
     * 清除保存的账号，回到登录页
     */
    public static void clearUserInfo(Activity activity, Context context) {
        SPUtils.put(context, "username", "");
        SPUtils.put(context, "password", "");
        SPUtils.put(context, "uid", "");
        MyApplication app = (MyApplication) activity.getApplication();
        app.setUsername("");
        app.setPassword("");
        // The in-memory uid resets to "0", while the saved preference uid resets to "".
        app.setUid("0");
        app.setCookie("");

        // The calling activity finishes after Login starts, so Back from Login does not return to
        // it.
        activity.startActivity(new Intent(context, Login.class));
        activity.finish();
    }

    private static HttpURLConnection open(String path) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        return conn;
    }

    private static String readBody(HttpURLConnection conn) throws Exception {
        // Any status other than 200 yields "", the same value callers get when an exception is
        // thrown.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return "";
        }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        while ((len = is.read(buffer)) != -1) {
            baos.write(buffer, 0, len);
        }
        is.close();
        // The whole body is collected before decoding, so a multi-byte UTF-8 character split
        // across two 1024-byte reads still decodes correctly.
        return baos.toString("utf-8");
    }
}
