/*
 * Downloads an update package described by a release JSON inside a WorkManager worker that runs in
 * the foreground with a progress notification. doWork asks the update manager to confirm that the
 * same auto-mode release is still current. It then calls downloadPackage up to three times,
 * records the outcome and verifies the file before storing the release as the ready artifact.
 * downloadPackage resumes any partial file with an HTTP Range request opened by
 * openDownloadConnection, which follows redirects itself and checks every URL against the host
 * list built in the constructor. Failures are handed to the updater's fallback.
 */
package com.qualavia.capture;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CollectionUtil;
import unnamed.StringEquals;
import unnamed.TextUtil;
import unnamed.ToastLogger;
import unnamed.UpdateManager;

import xyz.haiqicha.qibotoolbox.R;

public final class UpdateDownloadWorker extends Worker {
    public final UpdateManager updater;
    public final ArrayList<String> allowedHosts;

    public UpdateDownloadWorker(Context context, WorkerParameters params) {
        super(context, params);
        this.updater = UpdateManager.holder.getInstance(context);
        // Each entry is trimmed and lowercased with Locale.ROOT so that it matches url.getHost(),
        // which openDownloadConnection lowercases the same way.
        String[] raw = getApplicationContext().getResources().getStringArray(R.array.client_update_hosts);
        ArrayList<String> hosts = new ArrayList<>(raw.length);
        for (String host : raw) {
            hosts.add(TextUtil.trim(host).toString().toLowerCase(Locale.ROOT));
        }
        this.allowedHosts = hosts;
    }

    @Override
    public final Result doWork() {
        // Without a release string the work fails at once, with no retry and no fallback call.
        String releaseText = getInputData().getString("release");
        if (releaseText == null) return Result.failure();
        try {
            JSONObject release = new JSONObject(releaseText);
            JSONObject latest = release.getJSONObject("latest");
            int code = latest.getInt("version_code");
            File target = updater.getApkFile(release);
            try {
                // The worker is promoted to the foreground at 0 of package_size before any network
                // call, and .get() blocks until that has been applied.
                setForegroundAsync(createForegroundInfo(0, latest.getLong("package_size"))).get();
                JSONObject current = updater.checkUpdate();
                // A fresh check must still report an update in auto mode, with the same version
                // code and package hash as the queued release, or nothing is downloaded.
                if (!current.optBoolean("has_update") || !StringEquals.equals(current.getString("update_mode"), "auto") || current.getJSONObject("latest").getInt("version_code") != code || !StringEquals.equals(current.getString("package_sha256"), release.getString("package_sha256"))) {
                    throw new IllegalStateException("版本已暂停或变更，请重新检查");
                }
                Exception last = null;
                // There are three attempts, with waits of 1 s and then 2 s between them and none
                // after the last. A stop request during a failure returns retry rather than
                // triggering the fallback.
                for (int i = 0; i < 3; i++) {
                    try {
                        downloadPackage(target, release);
                        // last is cleared on success so the check below only fires after the third
                        // failure.
                        last = null;
                        break;
                    } catch (Exception e) {
                        last = e;
                        if (isStopped()) return Result.retry();
                        if (i < 2) Thread.sleep((i + 1) * 1000L);
                    }
                }
                if (last != null) {
                    UpdateManager.recordEvent(updater, "download_fail", code, last.getMessage(), 0, 8);
                    throw last;
                }
                UpdateManager.recordEvent(updater, "download_ok", code, null, 0, 12);
                try {
                    // A file that fails verification is deleted so the next run starts from zero
                    // instead of resuming it.
                    updater.verifyApk(target, release);
                } catch (Exception verifyError) {
                    //noinspection ResultOfMethodCallIgnored
                    target.delete();
                    UpdateManager.recordEvent(updater, "verify_fail", code, verifyError.getMessage(), 0, 8);
                    throw verifyError;
                }
                // commit() writes synchronously, so the artifact is stored before the ready state
                // is saved and success is returned.
                updater.prefs.edit().putString("artifact", release.toString()).commit();
                UpdateManager.saveState(updater, "ready", release.getJSONObject("latest").getInt("version_code"), "更新已下载，请确认安装", 0, 0, 24);
                return Result.success();
            } catch (Exception e) {
                String message = e.getMessage();
                updater.fallback(code, message != null ? message : "自动更新失败");
                return Result.failure();
            }
        } catch (Throwable e) {
            // Errors raised outside the inner block, such as malformed release JSON or a failing
            // getApkFile, propagate unchecked through rethrow.
            throw rethrow(e);
        }
    }

    public final HttpsURLConnection openDownloadConnection(int redirectCount, long offset, String raw) throws IOException {
        URL url = new URL(raw);
        // The URL must use https, an allowed host, no user info, no fragment, and either the
        // default port or 443.
        if (!StringEquals.equals(url.getProtocol(), "https") || !allowedHosts.contains(url.getHost().toLowerCase(Locale.ROOT)) || url.getUserInfo() != null || url.getRef() != null || (url.getPort() != -1 && url.getPort() != 443)) {
            ToastLogger.show("安装包域名不在 HTTPS 白名单中");
            throw new IllegalStateException("安装包域名不在 HTTPS 白名单中");
        }
        // The counter starts at 0 and grows by one per hop, so at most five redirects are followed
        // and a sixth fails.
        if (redirectCount > 5) {
            ToastLogger.show("下载重定向异常");
            throw new IllegalStateException("下载重定向异常");
        }
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(30_000);
        connection.setReadTimeout(30_000);
        // Asking for identity encoding keeps received byte counts and Range offsets in terms of
        // the raw package bytes.
        connection.setRequestProperty("Accept-Encoding", "identity");
        // For example, an offset of 1048576 sends "bytes=1048576-". The same offset is passed on
        // to every redirect hop.
        if (offset > 0) connection.setRequestProperty("Range", "bytes=" + offset + "-");
        // Redirects are followed manually so every hop passes the host allowlist.
        if (CollectionUtil.listOf(new Integer[]{301, 302, 303, 307, 308}).contains(connection.getResponseCode())) {
            String location = connection.getHeaderField("Location");
            if (location == null) {
                ToastLogger.show("缺少下载重定向地址");
                throw new IllegalStateException("缺少下载重定向地址");
            }
            connection.disconnect();
            // Location is resolved against the current URL so that relative redirect targets work.
            return openDownloadConnection(redirectCount + 1, offset, new URL(url, location).toString());
        }
        return connection;
    }

    public final ForegroundInfo createForegroundInfo(long progress, long max) {
        Context context = getApplicationContext();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("client-update", "客户端更新", NotificationManager.IMPORTANCE_LOW));
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Sizes are shown in whole MiB, truncated, so 5,500,000 of 20,000,000 bytes shows as "5 /
        // 19 MB".
        String text = (progress / (1024 * 1024)) + " / " + (max / (1024 * 1024)) + " MB";
        // The bar percentage is progress*100/max, for example 5,500,000*100/20,000,000 = 27. When
        // max is 0 or less the bar is indeterminate.
        Notification notification = new NotificationCompat.Builder(context, "client-update").setWhen(System.currentTimeMillis()).setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在下载客户端更新").setContentText(text).setContentIntent(pending).setOngoing(true).setOnlyAlertOnce(false).setAutoCancel(false).setNumber(0).setProgress(100, max > 0 ? (int) (progress * 100 / max) : 0, max <= 0).setPriority(NotificationCompat.PRIORITY_DEFAULT).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // On Android Q and later the data-sync service type is declared. The fixed id 2101
            // makes each update replace the same notification.
            return new ForegroundInfo(2101, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        return new ForegroundInfo(2101, notification);
    }

    public final void downloadPackage(File target, JSONObject release) throws IOException, JSONException {
        try {
            JSONObject latest = release.getJSONObject("latest");
            long expected = latest.getLong("package_size");
            // The size must lie between 1 byte and 0x20000000 (512 MiB), and the hash must be
            // exactly 64 lowercase hex characters.
            if (expected < 1L || expected > 0x2000_0000L || !Pattern.compile("^[a-f0-9]{64}$").matcher(release.getString("package_sha256")).matches()) {
                ToastLogger.show("安装包元数据无效");
                throw new IllegalStateException("安装包元数据无效");
            }
            File parent = target.getParentFile();
            // Twice the package size must be free. For a 100 MiB package that is 200 MiB, and the
            // message asks for 201 MB.
            long requiredSpace = expected * 2;
            if (parent.getUsableSpace() < requiredSpace) {
                throw new IllegalStateException("磁盘空间不足，请至少预留 " + ((requiredSpace / (1024 * 1024)) + 1) + " MB");
            }
            // A local file longer than the declared size cannot be a prefix of the package, so it
            // is deleted and the download restarts from zero.
            if (target.length() > expected) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
            }
            long resumeFrom = target.length();
            // A file that already has the full length is returned without a request and is left
            // for verifyApk to check.
            if (resumeFrom == expected) return;
            HttpsURLConnection connection = openDownloadConnection(0, resumeFrom, release.getString("package_url"));
            try {
                if (connection.getResponseCode() != 200 && connection.getResponseCode() != 206) {
                    throw new IllegalStateException("下载失败（HTTP " + connection.getResponseCode() + "）");
                }
                long written = resumeFrom;
                if (connection.getResponseCode() == 206) {
                    // A partial response must resume exactly at the local offset and report the declared total size.
                    Pattern pattern = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)");
                    String headerValue = connection.getHeaderField("Content-Range");
                    Matcher matcher = pattern.matcher(headerValue == null ? "" : headerValue);
                    // For example, with 1,000 bytes held locally and 5,000 expected, "bytes
                    // 1000-4999/5000" passes. A missing header becomes an empty string and fails
                    // the match.
                    if (!matcher.matches() || Long.parseLong(matcher.group(1)) != written || Long.parseLong(matcher.group(3)) != expected) {
                        throw new IllegalStateException("下载续传范围错误");
                    }
                } else written = 0L;
                long lastNotify = 0L;
                try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(target, written > 0)) {
                    byte[] buffer = new byte[65_536];
                    int read;
                    while (true) {
                        if (isStopped()) throw new IllegalStateException("下载任务暂停");
                        // For automatic runs each chunk rechecks Wi-Fi, and losing it ends the
                        // attempt while the partial file stays for a later resume.
                        boolean silentOnly = getInputData().getBoolean("automatic", false);
                        if (silentOnly && !updater.isOnWifi()) {
                            throw new IllegalStateException("等待 Wi-Fi 网络");
                        }
                        read = input.read(buffer);
                        if (read < 0) break;
                        written += read;
                        // The check comes before the write, so no byte beyond the declared size
                        // reaches the file.
                        if (written > expected) throw new IllegalStateException("安装包超出声明大小");
                        output.write(buffer, 0, read);
                        // State and notification are refreshed at most about once a second.
                        // Because lastNotify starts at 0, the first chunk triggers an immediate
                        // refresh.
                        if (System.currentTimeMillis() - lastNotify > 1_000) {
                            UpdateManager.saveState(updater, "downloading", release.getJSONObject("latest").getInt("version_code"), null, written, expected, 4);
                            setForegroundAsync(createForegroundInfo(written, expected)).get();
                            lastNotify = System.currentTimeMillis();
                        }
                    }
                }
                // This catches a stream that ends before the declared size.
                if (written != expected) throw new IllegalStateException("下载未完成");
            } finally {
                connection.disconnect();
            }
        } catch (Throwable e) {
            // Checked exceptions that are not declared, such as those from Future.get() or
            // Thread.sleep, pass through as if unchecked.
            throw rethrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
