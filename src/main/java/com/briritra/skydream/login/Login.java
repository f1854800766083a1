/*
 * Runs the phone-and-password sign-in screen. It pre-fills the fields from credentials held by the
 * application object and checks the input. It then posts the login on a worker thread, and on
 * success stores the cookie, uid and credentials in both the application object and shared
 * preferences before opening the main screen. A loading dialog is shown before network work or the
 * WeChat authorization request, and is closed either in the UI-thread callback or in onResume.
 * Registration is started for a result, so a successful registration also closes this screen, and
 * onResume skips straight to the main screen when the application object already reports a login.
 */
package com.briritra.skydream.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.briritra.skydream.DownloadService;
import com.briritra.skydream.MainActivity;
import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.LoadingDialog;
import com.briritra.skydream.utils.SPUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {

    /**
     * Bound in initViews; onCreate writes saved credentials into them, so initViews must run
     * before that.
     */
    public EditText loginEdit, passwordEdit;

    /**
     * Set from the fields on a login tap before the worker starts; loginByPost reads them from
     * both its worker thread and its UI callback.
     */
    private String userName, passWord;
    private MyApplication app;
    private Context mContext = this;
    /**
     * Null whenever no loading dialog is showing, which showDialog and closeDialog both rely on.
     */
    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // FLAG_TRANSLUCENT_STATUS only exists from API 19, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //透明状态栏
        }

        initViews();
        PushAgent.getInstance(this).onAppStart();

        app = (MyApplication) getApplication();
        // These may be credentials stored by an earlier successful login or registration, and they
        // are shown as-is in the fields.
        userName = app.getUsername();
        passWord = app.getPassword();
        loginEdit.setText(userName);
        passwordEdit.setText(passWord);
    }

    private void initViews() {
        Button button = (Button) findViewById(R.id.login_btn);
        TextView forgetPasswordTv = (TextView) findViewById(R.id.forgetpass_logintv);
        Button registerBtn = (Button) findViewById(R.id.register_loginbtn);
        loginEdit = (EditText) findViewById(R.id.user_loginedit);
        passwordEdit = (EditText) findViewById(R.id.password_loginedit);
        ImageView iv_weixin = (ImageView) findViewById(R.id.login_ivWeixin);

        button.setOnClickListener(this);
        forgetPasswordTv.setOnClickListener(this);
        registerBtn.setOnClickListener(this);
        iv_weixin.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_btn:    //点击登录
                userName = loginEdit.getText().toString();
                passWord = passwordEdit.getText().toString();
                // Only the length is checked: a 10-character entry shows the phone toast, while
                // any 11-character entry, even one with letters, goes on to the server.
                if (userName.length() != 11) {
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else if (passWord.length() == 0) {
                    Toast.makeText(getApplicationContext(), "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is shown on the UI thread before the worker starts; the
                    // runOnUiThread callback in loginByPost closes it first, whatever the
                    // response.
                    showDialog();
                    new Thread() {
                        public void run() {
                            loginByPost();
                        }
                    }.start();
                }
                break;
            case R.id.forgetpass_logintv:   //点击忘记密码
                Intent intent = new Intent(Login.this, RetrievePassword.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                break;
            case R.id.register_loginbtn:  //点击注册
                Intent intent1 = new Intent(Login.this, Register.class);
                // onActivityResult ignores this request code and looks only at the result code,
                // which Register sets to 1 on success.
                startActivityForResult(intent1, 1);
                overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                break;
            case R.id.login_ivWeixin: //点击微信登录
                // The dialog stays up while WeChat handles the request; it is closed here if
                // WeChat is missing, otherwise by onResume when this screen comes back to the
                // foreground.
                showDialog();
                final String APP_ID = "YOUR_WECHAT_APP_ID";
                IWXAPI api = WXAPIFactory.createWXAPI(this, APP_ID, true);
                api.registerApp(APP_ID);
                if (!api.isWXAppInstalled()) {
                    closeDialog();
                    Toast.makeText(this, "请先安装微信", Toast.LENGTH_SHORT).show();
                    return;
                }
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                // The state value travels with the authorization request and comes back with
                // WeChat's response, so the receiver can match the two.
                req.state = "wechat_sdk_login";
                api.sendReq(req);
                break;
        }
    }

    /**
     * Runs on a worker thread: the blocking ConnNet call posts the form body, then all UI work and
     * state changes move to the UI thread. An empty response counts as a failed request; otherwise
     * the server's msg is always toasted and code "1" means success.
     */
    public void loginByPost() {
        String url = "http://api.skyapp.example/index.php?s=/Appi/index/login/key/YOUR_API_KEY/vcode/YOUR_API_VCODE";
        // Uri.encode escapes characters such as & and = so a password containing them cannot split
        // the form body.
        String content = "username=" + Uri.encode(userName) + "&password=" + Uri.encode(passWord);
        final String result = ConnNet.getInformation(url, content);
        runOnUiThread(new Runnable() {
            public void run() {
                closeDialog();
                if ("".equals(result)) {
                    Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String msg = json.getString("msg");
                        String code = json.getString("code");
                        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
                        // On success the same values go to the application object for this session
                        // and to SPUtils so they can be read back later.
                        if (code.equals("1")) {
                            String cookie = json.getString("cookiekey");
                            String uid = json.getJSONObject("uinfo").getString("id");
                            app.setCookie(cookie);
                            app.setUsername(userName);
                            app.setPassword(passWord);
                            app.setUid(uid);
                            SPUtils.put(mContext, "username", userName);
                            SPUtils.put(mContext, "password", passWord);
                            SPUtils.put(mContext, "uid", uid);
                            ConnNet.syncCookie(cookie);

                            //绑定推送设备号
                            final String deviceToken = PushAgent.getInstance(mContext).getRegistrationId();
                            // Binding runs on its own thread because this callback is on the UI
                            // thread; an empty registration id skips it and its reply is ignored.
                            if (!"".equals(deviceToken)) {
                                new Thread() {
                                    public void run() {
                                        String url = "http://api.skyapp.example:8080/index.php?s=/Appi/index/devtoken/key/YOUR_API_KEY/vcode/YOUR_API_VCODE";
                                        String content = "uid=" + uid + "&clientType=1&devToken=" + deviceToken;
                                        ConnNet.getInformation(url, content);
                                    }
                                }.start();
                            }

                            Intent intent = new Intent(mContext, MainActivity.class);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
                            // Finishing removes the login screen, so pressing back from the main
                            // screen does not return here.
                            finish();
                        }//if
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }//else
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 means Register already succeeded and opened the main screen itself,
        // so this screen just closes.
        if (resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, including the first one after onCreate, so a user the
        // application object marks as signed in never stays here.
        if (app.getLogin()) {
            Intent intent = new Intent(mContext, MainActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_right, R.anim.slide_left);
            finish();
        }
        // Also dismisses the dialog left up by the WeChat request once control returns to this
        // screen.
        closeDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag;
        // Back stops DownloadService before finishing, and returning true consumes the key so the
        // default back handling does not run as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent stopIntent = new Intent(mContext, DownloadService.class);
            stopService(stopIntent);
            finish();
            flag = true;
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }

    public void showDialog() {
        // The null guard makes repeated taps during a request reuse one dialog rather than
        // stacking several.
        if (dialog == null) {
            dialog = LoadingDialog.createLoadingDialog(mContext, "");
            dialog.show();
        }
    }

    public void closeDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Cleared so the next showDialog builds a fresh dialog.
            dialog = null;
        }
    }

}
