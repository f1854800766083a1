/*
 * Checks a version endpoint on a background thread. When the server's version code is higher than
 * the installed one, it shows a dialog that starts DownloadService with the server's APK URL.
 * connectToNetwork fetches and parses the JSON, saves the badge array and share setting with
 * SPUtils, then posts to handler. The handler runs doNewVersionUpdate or the up-to-date toast on
 * the thread that built this manager. The fetch thread writes apkurl, and the dialog's update
 * button reads it later.
 */
package com.briritra.skydream;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.briritra.skydream.utils.SPUtils;
import com.briritra.skydream.widget.CustomDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateManager {
    private static final String TAG = "UpdateManager";

    /**
     * These are message codes for handler, and the literal 3 is also used for the up-to-date case.
     * GET_UPDATEINFO_ERROR falls to the default branch, so a failed check shows nothing to the
     * user.
     */
    private static final int UPDATE_CLIENT = 0,
            GET_UPDATEINFO_ERROR = 1;// 下载服务端版本异常

    /**
     * Parsed from the "C" field and compared with the installed versionCode.
     */
    private int verCodeOnServer = 0; // 服务端版本号

    private String verNameOnServer = ""; // 服务端版本名称

    private String apkurl;   //apk下载地址

    private String result = "";   //解析安装包版本信息json服务器返回结果

    private Context mContext;

    private Activity mActivity;

    /**
     * The context is used for the dialog, the service and SPUtils; the activity is used only to
     * reach MyApplication.
     */
    public UpdateManager(Context context, Activity activity) {
        mContext = context;
        mActivity = activity;
    }

    /**
     * 获取当前应用的版本号
     */
    private static int getVerCode(Context context) {
        // If the lookup fails this stays -1, which is below any non-negative server code, so the
        // update dialog appears.
        int verCode = -1;

        try {
            // Looks up a fixed package name, not the context's own package.
            verCode = context.getPackageManager().getPackageInfo(
                    "com.briritra.skydream", 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;
    }

    public static String getVerName(Context context) {
        String verName = "";
        try {
            verName = context.getPackageManager().getPackageInfo(
                    "com.briritra.skydream", 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * Built with the no-argument constructor, so it delivers to the Looper of the thread that
     * creates the UpdateManager; the dialog and toast need that thread to be the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_CLIENT:
                    doNewVersionUpdate();
                    break;
                case 3:
                    MyApplication app = (MyApplication) mActivity.getApplication();

                    // The toast shows only when MyApplication's checkUpdate flag is set; otherwise
                    // an up-to-date result makes no sound or sign.
                    if (app.getCheckUpdate()) {
                        Toast.makeText(mContext, "你已经是最新版本了。", Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 更新提示
     */
    private void doNewVersionUpdate() {
        CustomDialog.Builder builder = new CustomDialog.Builder(mContext);
        builder.setTitle("星河应用");
        builder.setMessage("\t\t星河应用发现新版本，是否更新？");
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Sends the URL under the "apkurl" key that DownloadService reads; if a download
                // is already running, the service ignores this request.
                Intent intent = new Intent(mContext, DownloadService.class);
                intent.putExtra("apkurl", apkurl);

                mContext.startService(intent);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("暂不更新",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    public void connectToNetwork() {
        new Thread() {
            public void run() {
                try {
                    URL url = new URL("http://app.vendor.example/appapi/version.php");
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    int code = conn.getResponseCode();
                    // A non-200 response posts no message at all, so nothing happens on screen.
                    if (code == HttpURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        byte[] bArray = new byte[1024];
                        int length = 0;
                        try {
                            while ((length = is.read(bArray)) != -1) {
                                baos.write(bArray, 0, length);
                            }
                        } finally {
                            is.close();
                            conn.disconnect();
                        }
                        // toString() decodes the buffered bytes with the platform default charset.
                        result = baos.toString();
                        baos.close();

                        // The keys C (a numeric string), V, D, S and N (an array) must all be
                        // present. A missing key throws JSONException and a non-numeric C throws
                        // NumberFormatException, and both are caught below. The badge array is
                        // saved as its JSON text.
                        JSONObject jsonMessage = new JSONObject(result);
                        verCodeOnServer = Integer.parseInt(jsonMessage
                                .getString("C"));
                        verNameOnServer = jsonMessage.getString("V");
                        apkurl = jsonMessage.getString("D");
                        String shareBrowser = jsonMessage.getString("S");
                        //获取角标
                        JSONArray jsonArray = jsonMessage.getJSONArray("N");
                        //保存角标
                        SPUtils.put(mContext, "N", jsonArray + "");

                        //分享信息判断
                        String nowShare = (String) SPUtils.get(mContext, "shareBrowser", "");
                        // Writes to SPUtils only when the share value has changed.
                        if (!shareBrowser.equals(nowShare)) {
                            SPUtils.put(mContext, "shareBrowser", shareBrowser);
                        }

                        // Example: with installed code 12, a server "C" of "13" gives 12 < 13 and
                        // the update dialog, while "12" gives the up-to-date message.
                        if (getVerCode(mContext) < verCodeOnServer) {
                            Message msg = new Message();
                            msg.what = UPDATE_CLIENT;
                            handler.sendMessage(msg);
                        } else {
                            Message msg = new Message();
                            msg.what = 3;
                            handler.sendMessage(msg);
                        }

                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    msg.what = GET_UPDATEINFO_ERROR;
                    handler.sendMessage(msg);
                    e.printStackTrace();
                }
            }

            ;
        }.start();
    }
}
