/*
 * Runs account sign-up. A locally drawn image code must be typed correctly before an SMS code is
 * requested, and a 60-second countdown locks the request button meanwhile. The register tap only
 * checks that both password entries match, then posts phone, password, SMS code and invite code on
 * a worker thread. On success it sets result 1 for Login, stores the cookie, uid and credentials
 * in the application object and shared preferences, binds the push device token, and opens the
 * main screen. Replies are handled on the UI thread, and an empty reply is shown as a failure.
 */
package com.briritra.skydream.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.briritra.skydream.MainActivity;
import com.briritra.skydream.MyApplication;
import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;
import com.briritra.skydream.utils.CodeUtils;
import com.briritra.skydream.utils.SPUtils;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class Register extends Activity implements View.OnClickListener {

    private EditText verification_ed, editPhone, loginpassword, confirmpassword, invite, edit_imageCode;
    private Button verification;
    private ImageView iv_showCode;

    private String username, password;
    private MyApplication app;

    /**
     * One countdown for the SMS button; it is reused on each request and cancelled in onDestroy.
     */
    private TimeCount time;

    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //透明状态栏
        }

        PushAgent.getInstance(this).onAppStart();
        app = (MyApplication) getApplication();
        // 60000 ms total with a 1000 ms tick gives one tick about every second; the countdown only
        // starts after a valid SMS request.
        time = new TimeCount(60000, 1000);
        initViews();
    }

    private void initViews() {
        Button register = (Button) findViewById(R.id.register_btn);
        verification = (Button) findViewById(R.id.verification_regeister_btn);
        editPhone = (EditText) findViewById(R.id.user_registeredit);
        verification_ed = (EditText) findViewById(R.id.verification_ed);
        edit_imageCode = (EditText) findViewById(R.id.edit_imageCode);
        loginpassword = (EditText) findViewById(R.id.loginpassword_ed);
        confirmpassword = (EditText) findViewById(R.id.confirmpassword_ed);
        invite = (EditText) findViewById(R.id.invite);
        Button back = (Button) findViewById(R.id.back_register);
        iv_showCode = (ImageView) findViewById(R.id.iv_showCode);

        verification.setOnClickListener(this);
        register.setOnClickListener(this);
        back.setOnClickListener(this);
        iv_showCode.setOnClickListener(this);

        // Draws the first image code. Tapping the image calls createBitmap again, and the SMS
        // request compares the typed text with the code from getCode.
        iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_register:
                finish();
                break;
            case R.id.iv_showCode:
                iv_showCode.setImageBitmap(CodeUtils.getInstance().createBitmap());
                break;
            case R.id.register_btn:
                username = editPhone.getText().toString();
                password = loginpassword.getText().toString();
                // Read on the UI thread into finals that the worker captures, so the worker never
                // touches the views.
                final String confirmPassword = confirmpassword.getText().toString();
                final String verificationCode = verification_ed.getText().toString();
                final String inviteCode = invite.getText().toString();
                // Only password equality is checked; the other values go to the server exactly as
                // typed, even when empty.
                if (password.equals(confirmPassword)) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            registerByPost(verificationCode, inviteCode);
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(), "两次输入密码不一致，请重新输入", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.verification_regeister_btn: //获取验证码
                username = editPhone.getText().toString();
                String realCode = CodeUtils.getInstance().getCode();
                String imageCodes = edit_imageCode.getText().toString();
                if (editPhone.getText().toString().length() != 11) {
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else if (!imageCodes.equalsIgnoreCase(realCode)) {
                    Toast.makeText(getApplicationContext(), "图片验证码输入不正确", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown starts before the request is sent and runs the full minute
                    // whether or not the SMS request succeeds.
                    time.start();
                    new Thread(new Runnable() {
                        public void run() {
                            messageByPost(username);
                        }
                    }).start();
                }
                break;
        }
    }

    /**
     * Blocking SMS-code request. Only the server's msg is shown; its code field is not read, so
     * the countdown keeps running either way.
     */
    private void messageByPost(String mob) {
        String url = "http://api.skyapp.example/index.php?s=/Appi/index/getSmsVcode/key/YOUR_API_KEY/vcode/YOUR_API_VCODE";
        String content = "mob=" + Uri.encode(mob);
        final String result = ConnNet.getInformation(url, content);
        runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String msg = json.getString("msg");
                        Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * vcode carries the SMS code and puid the invite code, both passed in from the UI thread.
     */
    public void registerByPost(String vcode, String puid) {
        String url = "http://api.skyapp.example/index.php?s=/Appi/index/register/key/YOUR_API_KEY/vcode/YOUR_API_VCODE";
        // Each value is passed through Uri.encode, so an & or = stays inside its own form field.
        String content = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password) + "&vcode=" + Uri.encode(vcode) + "&puid=" + Uri.encode(puid);
        final String result = ConnNet.getInformation(url, content);
        runOnUiThread(new Runnable() {
            public void run() {
                if ("".equals(result)) {
                    Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String msg = json.getString("msg");
                        String code = json.getString("code");
                        Toast.makeText(Register.this, msg, Toast.LENGTH_SHORT).show();
                        if (code.equals("1")) {
                            Intent data = new Intent();
                            // The result is set before finish, so Login, which started this screen
                            // for a result, closes as well once code "1" arrives.
                            setResult(1, data);
                            String cookie = json.getString("cookiekey");
                            String uid = json.getJSONObject("uinfo").getString("id");
                            app.setCookie(cookie);
                            app.setUsername(username);
                            app.setPassword(password);
                            app.setUid(uid);
                            SPUtils.put(mContext, "username", username);
                            SPUtils.put(mContext, "password", password);
                            SPUtils.put(mContext, "uid", uid);

                            ConnNet.syncCookie(cookie);

                            //绑定推送设备号
                            final String deviceToken = PushAgent.getInstance(mContext).getRegistrationId();
                            // An empty registration id skips the binding, and the binding reply is
                            // ignored.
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
                            finish();
                        }//if
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops later ticks from touching the button once the activity is gone.
        time.cancel();
    }

    /**
     * Inner class so its callbacks can reach the verification button of the enclosing activity.
     */
    class TimeCount extends CountDownTimer {
        private TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Clickable is set false on every tick, so the button stays locked until onFinish
            // restores it.
            verification.setClickable(false);
            // Integer division gives whole seconds, e.g. 59400 ms remaining shows 59.
            verification.setText("获取验证码(" + millisUntilFinished / 1000 + ")");
            verification.setBackgroundResource(R.drawable.verification_btn_pressed);
        }

        @Override
        public void onFinish() {
            verification.setText("重新获取验证码");
            verification.setClickable(true);
            verification.setBackgroundResource(R.drawable.verification_btn_normal);
        }
    }
}
