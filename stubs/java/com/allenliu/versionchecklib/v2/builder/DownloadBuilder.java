// Stand-in for CheckVersionLib (com.allenliu.versionchecklib.v2): downloads the APK of a UIData
// over HTTP (OkHttp) into the app's files, with the dialogs and notification the caller turns on,
// then hands the file to the package installer (ACTION_VIEW, package-archive MIME type).
package com.allenliu.versionchecklib.v2.builder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.allenliu.versionchecklib.v2.callback.OnCancelListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DownloadBuilder {
    public static final String APK_MIME = "application/vnd.android.package-archive";
    private static final String CHANNEL_ID = "version_download";
    private static final int NOTIFICATION_ID = 0x7e51;
    private static final OkHttpClient HTTP = new OkHttpClient();

    private final UIData uiData;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These flags start false, so the notification, the downloading dialog and the fail dialog
     * stay off unless turned on; CheckVersionLib turns all three on by default.
     */
    private boolean directDownload;
    private boolean showNotification;
    private boolean showDownloadingDialog;
    private boolean showDownloadFailDialog;
    private OnCancelListener onCancelListener;

    private volatile Call call;
    private volatile boolean cancelled;
    private AlertDialog progressDialog;

    public DownloadBuilder(UIData uiData) {
        this.uiData = uiData;
    }

    /** true: download at once, without the "update?" dialog. */
    public DownloadBuilder setDirectDownload(boolean directDownload) {
        this.directDownload = directDownload;
        return this;
    }

    public DownloadBuilder setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
        return this;
    }

    public DownloadBuilder setShowDownloadingDialog(boolean showDownloadingDialog) {
        this.showDownloadingDialog = showDownloadingDialog;
        return this;
    }

    public DownloadBuilder setShowDownloadFailDialog(boolean showDownloadFailDialog) {
        this.showDownloadFailDialog = showDownloadFailDialog;
        return this;
    }

    public DownloadBuilder setOnCancelListener(OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        return this;
    }

    public void executeMission(Context context) {
        if (context == null) return;
        main.post(() -> {
            // CheckVersionLib runs the mission in its own service and shows its dialogs in its own
            // activity. This stub shows dialogs only on a live Activity context; with any other
            // context it skips the "update?" dialog and downloads at once.
            if (directDownload || !canShowDialog(context)) {
                download(context);
                return;
            }
            new AlertDialog.Builder(context)
                    .setTitle(uiData.getTitle())
                    .setMessage(uiData.getContent())
                    .setCancelable(false)
                    .setPositiveButton("立即更新", (d, w) -> download(context))
                    .setNegativeButton("取消", (d, w) -> cancel())
                    .show();
        });
    }

    // ---- download ----

    private void download(Context context) {
        String url = uiData.getDownloadUrl();
        if (url == null || url.isEmpty()) {
            failed(context, "no download url");
            return;
        }
        cancelled = false;
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File dir = app.getExternalFilesDir("update");
        if (dir == null) dir = new File(app.getFilesDir(), "update");
        File apk = new File(dir, apkName(url));
        if (showDownloadingDialog && canShowDialog(context)) {
            progressDialog = new AlertDialog.Builder(context)
                    .setTitle(uiData.getTitle())
                    .setMessage("正在下载 0%")
                    .setCancelable(false)
                    .setNegativeButton("取消", (d, w) -> {
                        cancelled = true;
                        Call c = call;
                        if (c != null) c.cancel();
                        cancel();
                    })
                    .show();
        }
        progress(app, 0);
        final File target = apk;
        Thread t = new Thread(() -> {
            try {
                fetch(url, target, app);
                main.post(() -> {
                    if (cancelled) return;
                    dismissProgress();
                    notifyText(app, "下载完成", 100);
                    install(context, target);
                });
            } catch (IOException e) {
                main.post(() -> {
                    if (!cancelled) failed(context, e.getMessage());
                });
            }
        }, "apk-download");
        t.setDaemon(true);
        t.start();
    }

    private void fetch(String url, File apk, Context app) throws IOException {
        File dir = apk.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("cannot create " + dir);
        File part = new File(dir, apk.getName() + ".part");
        Call c = HTTP.newCall(new Request.Builder().url(url).build());
        call = c;
        try (Response response = c.execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("HTTP " + response.code());
            long total = body.contentLength();
            long done = 0;
            int lastPercent = -1;
            byte[] buf = new byte[16 * 1024];
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buf)) != -1) {
                    if (cancelled) throw new IOException("cancelled");
                    out.write(buf, 0, n);
                    done += n;
                    if (total > 0) {
                        int percent = (int) (done * 100 / total);
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            main.post(() -> progress(app, percent));
                        }
                    }
                }
            }
            if (total > 0 && done != total) throw new IOException("incomplete download " + done + "/" + total);
        } catch (IOException e) {
            part.delete();
            throw e;
        }
        if (apk.exists()) apk.delete();
        if (!part.renameTo(apk)) throw new IOException("cannot move " + part + " to " + apk);
    }

    private static String apkName(String url) {
        String path = Uri.parse(url).getLastPathSegment();
        if (path != null && path.endsWith(".apk") && path.matches("[A-Za-z0-9._-]+")) return path;
        return "update.apk";
    }

    private void failed(Context context, String why) {
        dismissProgress();
        notifyText(context.getApplicationContext() != null ? context.getApplicationContext() : context, "下载失败", -1);
        if (showDownloadFailDialog && canShowDialog(context)) {
            new AlertDialog.Builder(context)
                    .setTitle(uiData.getTitle())
                    .setMessage("下载失败" + (why == null ? "" : "：" + why))
                    .setCancelable(false)
                    .setPositiveButton("重试", (d, w) -> download(context))
                    .setNegativeButton("取消", (d, w) -> cancel())
                    .show();
        } else {
            cancel();
        }
    }

    private void cancel() {
        dismissProgress();
        if (onCancelListener != null) onCancelListener.onCancel();
    }

    private void progress(Context app, int percent) {
        if (progressDialog != null) progressDialog.setMessage("正在下载 " + percent + "%");
        notifyText(app, "正在下载 " + percent + "%", percent);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private static boolean canShowDialog(Context context) {
        return context instanceof Activity && !((Activity) context).isFinishing();
    }

    /** percent: 0..100 progress, -1 no progress bar. */
    private void notifyText(Context context, String text, int percent) {
        if (!showNotification) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Update", NotificationManager.IMPORTANCE_LOW));
            b = new Notification.Builder(context, CHANNEL_ID);
        } else {
            b = new Notification.Builder(context);
        }
        b.setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(uiData.getTitle())
                .setContentText(text)
                .setOnlyAlertOnce(true);
        if (percent >= 0 && percent < 100) b.setProgress(100, percent, false);
        try {
            nm.notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // notifications not allowed: the download goes on without one
        }
    }

    // ---- install ----

    private static void install(Context context, File apk) {
        Uri uri;
        try {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".versionProvider", apk);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(apk); // no FileProvider declared for this authority
        }
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, APK_MIME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
            // no installer on this device
        }
    }
}
