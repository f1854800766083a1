/*
 * Downloads an APK from the URL passed in the start intent and reports percentage progress in a
 * single status-bar notification. It hands the file to the system installer only if the file's
 * package name and signing certificates match the running app. onStartCommand builds the
 * notification and calls downloadFile, which does the transfer on a new thread; that thread checks
 * the archive with hasSameSignature and then calls install. The volatile downloading flag is set
 * before the thread starts and cleared in its finally block, so a start request that arrives
 * mid-download returns without replacing the shared file, URL or builder.
 */
package com.briritra.skydream;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class DownloadService extends Service {

    private NotificationManager mNotificationManager = null;
    private Notification.Builder builder;

    /**
     * Read from the "apkurl" extra on each accepted start request; the worker thread reads it when
     * it opens the connection.
     */
    private String apkUrl = "";// apk下载地址，后台传入
    private String path;
    /**
     * Always skydream.apk under path; FileOutputStream truncates it, so each download overwrites
     * the previous file.
     */
    private File file;
    /**
     * Every notification uses id 0, so each notify replaces the previous one and cancel removes
     * it.
     */
    private final int NotificationID = 0;
    /**
     * Volatile because the download thread writes it and onStartCommand reads it on the main
     * thread.
     */
    private volatile boolean downloading;// 正在下载时不再重复下载

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; returning null means clients cannot bind to it.
        return null;
    }

    public void onCreate() {
        super.onCreate();

        // The download directory is a skydream subfolder of the external cache directory, created
        // once per service instance.
        path = getExternalCacheDir() + "/skydream";
        File parent = new File(path);

        if (!parent.exists()) {
            parent.mkdir();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // The default return below asks the system to recreate a killed service, and a recreated
        // service gets a null intent; with no URL to fetch, the service stops itself and asks not
        // to be restarted.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // While a download runs, the request is ignored, so the file, URL and builder that the
        // thread is using stay as they are.
        if (downloading) {
            return super.onStartCommand(intent, flags, startId);
        }
        String filename = "skydream.apk";
        file = new File(path, filename);
        // If the extra is absent this is null, and new URL(null) then throws on the worker thread,
        // which shows the failure text.
        apkUrl = intent.getStringExtra("apkurl");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A new builder is made for each download, and the worker thread keeps changing this same
        // instance for progress and failure updates.
        builder = new Notification.Builder(this.getApplicationContext());

        // 定义Notification的各种属性
        builder.setSmallIcon(R.mipmap.ic_launcher);

        builder.setTicker("正在下载新版本");// 设置在status
        // bar上显示的提示文字
        // 通知时在状态栏显示的内容
        builder.setContentText("正在下载,请稍后...");
        builder.setNumber(0);
        builder.setContentTitle("星河应用");// 设置通知的标题

        // 设置这个标志当用户单击面板就可以让通知将自动取消
        builder.setAutoCancel(true);

        // Notification.Builder.build() exists only from API 16. downloadFile makes the same check,
        // so older devices get neither a notification nor a download.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Notification notification = builder.build();
            mNotificationManager.notify(NotificationID, notification);
        }

        // 下载apk并安装
        downloadFile();

        // The default return value asks the system to recreate the service after it is killed,
        // which is the null-intent case handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 下载apk
     */
    private void downloadFile() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The flag is set before the thread starts, so a second start request arriving right
            // away is already rejected.
            downloading = true;
            new Thread() {
                public void run() {
                    try {
                        URL url = new URL(apkUrl);
                        HttpURLConnection conn = (HttpURLConnection) url
                                .openConnection();
                        int responseCode = conn.getResponseCode();

                        // Any other status is skipped silently: no file is written, the
                        // notification keeps its first text, and the flag is still cleared in
                        // finally.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            long sum = 0;
                            int oldProgress = 0;

                            // getContentLength returns -1 when the server sends no length, and the
                            // progress then stays 0 for the whole download.
                            long length = conn.getContentLength();

                            InputStream is = conn.getInputStream();

                            byte[] buffer = new byte[4096];
                            int len = 0;

                            OutputStream os = new FileOutputStream(file);

                            try {
                                while ((len = is.read(buffer)) != -1) {
                                    sum += len;
                                    // Example: with length 2,000,000 and sum 1,004,096, progress
                                    // is 100,409,600 / 2,000,000 = 50. Keeping sum as a long stops
                                    // sum*100 from overflowing on large files.
                                    int progress = length > 0 ? (int) (sum * 100 / length) : 0;

                                    os.write(buffer, 0, len);
                                    // 文件有读取的数据，就要更新状态栏上显示的进度

                                    if (oldProgress != progress) {
                                        // FLAG_CANCEL_CURRENT cancels the earlier PendingIntent
                                        // for the same request code before a new one is made on
                                        // each update.
                                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
                                                PendingIntent.FLAG_CANCEL_CURRENT);
                                        builder.setProgress(100, progress, false);
                                        builder.setContentText("已经下载" + progress + "%");
                                        builder.setContentIntent(pendingIntent);
                                        mNotificationManager.notify(NotificationID, builder.build());
                                    }

                                    oldProgress = progress;

                                }
                                os.flush();
                            } finally {
                                os.close();
                                is.close();
                                conn.disconnect();
                            }

                            // The check runs only after the file is fully written and closed,
                            // because the package manager parses the archive from disk.
                            if (!hasSameSignature(file)) {
                                file.delete();
                                // Thrown so that the outer catch shows the failure text on the
                                // notification.
                                throw new IOException("Unexpected APK signature");
                            }

                            // install only starts the installer activity, so the progress
                            // notification is cancelled right away without waiting for the user.
                            install(file);

                            mNotificationManager.cancel(NotificationID);
                        }
                    } catch (Exception e) {
                        // Every Exception ends here, including a bad URL, a network or write
                        // error, or a signature mismatch, and the failure text goes on the same
                        // notification id.
                        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(),
                                PendingIntent.FLAG_CANCEL_CURRENT);
                        builder.setContentText("下载失败");
                        builder.setContentIntent(pendingIntent);
                        mNotificationManager.notify(NotificationID, builder.build());
                        e.printStackTrace();
                    } finally {
                        // Cleared on success, on failure and on a non-200 response, so the next
                        // start request can download again.
                        downloading = false;
                    }
                }

                ;

            }.start();
        }
    }

    /**
     * 检查apk的包名与签名是否与当前应用一致
     */
    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        // Reads the package name and certificates straight from the downloaded archive without
        // installing it; a null result means the file could not be parsed.
        PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, one with no signatures, or one for a different
        // package name.
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (own.signatures == null || own.signatures.length == 0) {
                return false;
            }
            // The comparison uses sets, so order is ignored but the certificates must match
            // exactly: an app signed with A and B accepts an archive signed with B and A, but not
            // one signed with A alone.
            return new HashSet<Signature>(Arrays.asList(own.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // If the running app's own package cannot be looked up, the archive is rejected.
            return false;
        }
    }

    /**
     * 安装apk
     */
    private void install(File file) {
        // A VIEW intent with the APK MIME type opens the system package installer on the file.
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        // Needed because the activity is started from a Service context, which has no existing
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        DownloadService.this.startActivity(intent);
    }
}
