/*
 * Runs password reset by phone. One button requests an SMS code and starts a 60-second countdown
 * that locks it; the other posts the phone number together with the typed code. Both requests
 * block on worker threads and report back on the UI thread, where the server's msg is toasted. A
 * reset reply with code "1" closes the screen. No new password is collected here; the reset
 * request carries only the phone number and the SMS code.
 */
package com.briritra.skydream.login;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.briritra.skydream.R;
import com.briritra.skydream.network.ConnNet;
import com.umeng.message.PushAgent;

import org.json.JSONObject;

public class RetrievePassword extends Activity implements View.OnClickListener {

    private Button verification_btn, retrivePassword, back;
    private EditText phoneNum, verification_ed;

    /**
     * Shared by every SMS request and cancelled in onDestroy.
     */
    private TimeCount timeCount;

    private Context mContext = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_retrieve_password);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); //透明状态栏
        }
        PushAgent.getInstance(this).onAppStart();
        timeCount = new TimeCount(60000, 1000);
        initViews();
    }

    private void initViews() {
        verification_btn = (Button) findViewById(R.id.verification_retrieve_btn);
        retrivePassword = (Button) findViewById(R.id.retrive_btn);
        phoneNum = (EditText) findViewById(R.id.retrivephonenumber_ed);
        verification_ed = (EditText) findViewById(R.id.verification_ed);
        back = (Button) findViewById(R.id.back_retrieve);

        verification_btn.setOnClickListener(this);
        retrivePassword.setOnClickListener(this);
        back.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_retrieve:
                finish();
                break;
            case R.id.verification_retrieve_btn: //获取验证码
                // Only the length is checked: exactly 11 characters lets the request go ahead.
                if (phoneNum.getText().toString().length() != 11) {
                    Toast.makeText(getApplicationContext(), "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                } else {
                    // The countdown locks the button before the request is sent, whatever the
                    // server replies.
                    timeCount.start();
                    // Read into a final before the thread starts, so the worker does not read the
                    // EditText.
                    final String message = phoneNum.getText().toString();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            messageLoginByPost(message);
                        }
                    }).start();
                }
                break;
            case R.id.retrive_btn:  //找回密码
                final String username = phoneNum.getText().toString();
                final String vcode = verification_ed.getText().toString();
                // Only emptiness is checked here, not the 11-character length that the SMS button
                // requires.
                if (username.length() != 0 && vcode.length() != 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            retrieveByPost(username, vcode);
                        }
                    }).start();
                } else {
                    Toast.makeText(getApplicationContext(),
                            "手机号码或者验证码不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Blocking SMS-code request; the reply's msg is toasted and its code is not read.
     */
    private void messageLoginByPost(String mob) {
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
                        Toast.makeText(RetrievePassword.this, msg, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * tel and vcode are read on the UI thread and Uri.encode keeps each one inside its own form
     * field.
     */
    public void retrieveByPost(String tel, String vcode) {
        String url = "http://api.skyapp.example/index.php?s=/Appi/index/resetPassword/key/YOUR_API_KEY/vcode/YOUR_API_VCODE";

        String content = "tel=" + Uri.encode(tel) + "&vcode=" + Uri.encode(vcode);
        final String result = ConnNet.getInformation(url, content);
        runOnUiThread(new Runnable() {
            public void run() {
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(mContext, "请求数据失败", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        JSONObject json = new JSONObject(result);
                        String msg = json.getString("msg");
                        String code = json.getString("code");
                        Toast.makeText(RetrievePassword.this, msg, Toast.LENGTH_SHORT).show();
                        // Only code "1" closes the screen; any other code leaves the user here
                        // with the server's message shown.
                        if (code.equals("1")) {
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
        // Cancelling stops ticks from touching the button after the activity is destroyed.
        timeCount.cancel();
    }

    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            verification_btn.setClickable(false);
            // Integer division turns the remaining milliseconds into whole seconds, e.g. 30999
            // shows 30.
            verification_btn.setText("获取验证码(" + millisUntilFinished / 1000 + ")");
            verification_btn.setBackgroundResource(R.drawable.verification_btn_pressed);
        }

        @Override
        public void onFinish() {
            verification_btn.setText("重新获取验证码");
            verification_btn.setClickable(true);
            verification_btn.setBackgroundResource(R.drawable.verification_btn_normal);
        }
    }
}
