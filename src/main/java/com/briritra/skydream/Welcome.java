/*
 * Splash screen that first asks for storage write permission on Android 6 and later. It then waits
 * one second and routes the user: the first launch goes to the guide pages, a user with uid "0"
 * goes to Login, and any other user is logged in again with the saved credentials before
 * MainActivity opens. timeControl runs either straight from onCreate or from the permission
 * callback. loginByPost makes the network call on its own thread and handles the reply on the UI
 * thread.
 */
package com.briritra.skydream;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.briritra.skydream.login.Login;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.SPUtils;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Welcome extends Activity {
    private Context mContext = this;
    /**
     * True until the guide pages have been shown once; it is read with a default of true.
     */
    private boolean isShow;
    /**
     * The request code that doNext checks to recognise the answer to this permission request.
     */
    private final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 123;
    private MyApplication app;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.welcome);

        isShow = (boolean) SPUtils.get(mContext, "isShow", true);
        app = (MyApplication) getApplication();

        // Runtime permissions exist only from API 23, so older versions go straight to the timer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 检查该权限是否已经获取
            int i = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (i != PackageManager.PERMISSION_GRANTED) {
                // 提示用户允许该权限

                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(this, "请允许该权限", Toast.LENGTH_SHORT).show();
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                } else {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_CODE_WRITE_EXTERNAL_STORAGE);
                }

            } else {

                timeControl();
            }
        } else {
            timeControl();
        }
    }

    /**
     * 执行定时
     */

    private void timeControl() {
        // Each call makes a new Timer thread, and the task cancels it so that thread ends after
        // its single run.
        Timer timer = new Timer();

        TimerTask tt = new TimerTask() {
            public void run() {
                timer.cancel();
                // The flag is cleared before leaving, so later launches skip the guide pages.
                if (isShow) {
                    SPUtils.put(mContext, "isShow", false);
                    Intent intent = new Intent();

                    intent.setClass(mContext, Welcome_PageView.class);

                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                    finish();
                } else {
                    final Intent intent = new Intent();
                    // 路由分发
                    intent.setClass(mContext, MainActivity.class);

                    // "0" is the not-logged-in uid set by MyApplication.
                    if (app.getUid().equals("0")) {
                        intent.setClass(mContext, Login.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                        finish();
                    } else {
                        // loginByPost blocks on the network; it runs on a separate thread and
                        // switches back to the UI thread itself.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                loginByPost();
                            }
                        }).start();
                    }
                }
            }
        };
        // Routing runs 1000 ms later on the timer's background thread, and startActivity,
        // overridePendingTransition and finish are called from that thread.
        timer.schedule(tt, 1000);
    }

    /**
     * 用户登录
     */

    private void loginByPost() {
        final String str_uri = "http://api.vendor.example/index.php?s=/Appi/index/login/key/YOUR_API_KEY/vcode/YOUR_VCODE";
        // Uri.encode percent-escapes each credential so that & or = cannot break the form body;
        // for example, "a&b" becomes "a%26b".
        final String param = "username=" + Uri.encode(app.getUsername()) + "&password=" + Uri.encode(app.getPassword());

        // Runs off the UI thread; an empty result counts as a failed login below.
        final String result = ConnNet.getInformation(str_uri, param);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty reply, a code other than "1", or JSON that cannot be parsed all
                    // lead to ConnNet.clearUserInfo being called with this activity.
                    if ("".equals(result)) {
                        ConnNet.clearUserInfo(Welcome.this, mContext);
                    } else {
                        JSONObject json = new JSONObject(result);
                        String code = json.getString("code");

                        if ("1".equals(code)) {
                            // On success, the "cookiekey" value goes to ConnNet.syncCookie and is
                            // also kept in MyApplication.
                            String cookie = json.getString("cookiekey");
                            ConnNet.syncCookie(cookie);

                            app.setCookie(cookie);
                            Intent intent = new Intent(mContext, MainActivity.class);

                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                            finish();
                        } else {
                            ConnNet.clearUserInfo(Welcome.this, mContext);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ConnNet.clearUserInfo(Welcome.this, mContext);
                }
            }
        });
    }

    /**
     * Request Permissions CallBack
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Goes through doNext so that only this activity's request code is acted on.
        doNext(requestCode, grantResults);
    }

    private void doNext(int requestCode, int[] grantResults) {
        // Granted and denied results take the same path, so the splash carries on either way.
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE) {
            // 请求被中断时grantResults为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission Granted
                timeControl();
            } else {
                // Permission Denied
                timeControl();
            }
        }
    }
}
