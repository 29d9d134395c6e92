/*
 * Runs the app's self-update cycle: it asks a remote API whether a newer version code exists,
 * queues a WorkManager download, checks a downloaded APK against the release data, and reports
 * update events back to the server. Its state lives in the "client-updates" preferences: the
 * current phase under "state", the last offered release under "release", a queue of events under
 * "events", plus "artifact", "pendingTo" and "pendingFrom", which finishPendingInstall reads.
 * recordEvent appends to the queue and schedules flushEvents on the single-thread executor, which
 * posts batches and deletes what was sent. Both lock on the manager instance around every
 * read-modify-write of the queue.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.WorkManager;

import com.android.apksig.ApkVerifier;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;
import com.qualavia.capture.UpdateDownloadWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpdateManager {
    private static final String PREFS_NAME = "client-updates";

    public static volatile UpdateManager instance;

    public static final UpdateManagerHolder holder = new UpdateManagerHolder(14);

    // Bits of mask select defaults: 4 drops the detail, 8 uses the installed version as source.
    public static void recordEvent(
            UpdateManager manager,
            String eventName,
            int targetVersion,
            String detail,
            int sourceVersion,
            int mask
    ) {
        // Example: fallback passes mask 8, so the source becomes the installed versionCode
        // whatever sourceVersion holds, while finishPendingInstall passes 4, so no error field is
        // written.
        boolean omitDetail = (mask & 4) != 0;
        String safeDetail = omitDetail ? null : detail;
        boolean omitVersion = (mask & 8) != 0;
        int safeSource = omitVersion ? manager.versionCode : sourceVersion;

        try {
            synchronized (manager) {
                // Events are only kept for upgrades: with source 41, a target of 41 or lower
                // returns here and nothing is stored or flushed.
                if (targetVersion <= safeSource) {
                    return;
                }

                JSONArray events = new JSONArray(manager.prefs.getString("events", "[]"));
                JSONObject event = new JSONObject()
                        .put("event_id", UUID.randomUUID().toString())
                        .put("device_id", manager.deviceId)
                        .put("platform", "android")
                        .put("from_code", safeSource)
                        .put("to_code", targetVersion)
                        .put("event", eventName);
                if (safeDetail != null) {
                    event.put("error", TextUtil.truncate(1000, safeDetail));
                }
                events.put(event);
                JSONArray kept = new JSONArray();
                // Only the newest 500 events survive. With 503 queued after the append, from is 3,
                // so the three oldest are dropped.
                int from = Math.max(0, events.length() - 500);

                for (int i = from; i < events.length(); i++) {
                    kept.put(events.get(i));
                }

                // commit writes synchronously before the flush is scheduled, so the flush is
                // guaranteed to read the new event.
                manager.prefs.edit().putString("events", kept.toString()).commit();
                // The flush runs later on the executor, after this lock is released; flushEvents
                // takes the same monitor itself.
                manager.executor.execute(() -> manager.flushEvents());
            }
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    // Bits of mask select defaults: 4 for message, 8 for received, 16 for total.
    public static void saveState(
            UpdateManager manager,
            String phase,
            int targetVersion,
            String message,
            long received,
            long total,
            int mask
    ) {
        // Example: startDownload passes 12, storing an empty message and 0 received but the real
        // total; finishPendingInstall passes 28, clearing message, received and total.
        boolean omitMessage = (mask & 4) != 0;
        String safeMessage = omitMessage ? "" : message;
        boolean omitReceived = (mask & 8) != 0;
        long safeReceived = omitReceived ? 0L : received;
        boolean omitTotal = (mask & 16) != 0;
        long safeTotal = omitTotal ? 0L : total;
        try {
            // The whole state object is replaced on each call, so fields not passed here are lost;
            // getState falls back to phase idle only when nothing was ever saved.
            manager.prefs.edit()
                    .putString("state", new JSONObject()
                            .put("phase", phase)
                            .put("toCode", targetVersion)
                            .put("message", safeMessage)
                            .put("received", safeReceived)
                            .put("total", safeTotal)
                            .toString())
                    .commit();
        } catch (JSONException error) {
            throw sneakyThrow(error);
        }
    }

    public static String toHex(byte[] value) {
        StringBuilder result = new StringBuilder();

        for (byte item : value) {
            // Masking with 255 makes the byte unsigned, so -1 prints as "ff" instead of a
            // sign-extended value; output is always two lower-case digits per byte, which
            // verifyApk compares case-sensitively against package_sha256.
            result.append(String.format("%02x", item & 255));
        }

        return result.toString();
    }

    public final Context context;
    public final SharedPreferences prefs;
    public final ExecutorService executor;
    public final String versionName;
    public final int versionCode;
    public final File updatesDir;
    public final String sessionId;
    public final String apiBaseUrl;
    public final String deviceId;
    public volatile boolean cancelled;

    public UpdateManager(Context context) {
        // One worker thread serialises every flushEvents run and the download-result listener, so
        // two flushes never post the same batch at once.
        executor = Executors.newSingleThreadExecutor();

        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        updatesDir = new File(context.getFilesDir(), "updates");
        updatesDir.mkdirs();

        sessionId = UUID.randomUUID().toString();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException error) {
            throw sneakyThrow(error);
        }
        // On API 28 and above the long version code is narrowed to int; on older versions the int
        // field is read directly.
        versionCode = (int) (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode);
        versionName = packageInfo.versionName != null ? packageInfo.versionName : String.valueOf(versionCode);

        // The API origin is looked up by resource name at runtime; if no such string exists the
        // identifier is 0 and getString throws.
        String raw = context.getString(context.getResources().getIdentifier(
                "account_api_origin",
                "string",
                context.getPackageName()
        ));

        this.context = context;
        // Strip trailing slashes from the origin
        int end = raw.length();
        while (end > 0 && raw.charAt(end - 1) == '/') {
            end--;
        }
        apiBaseUrl = raw.substring(0, end);
        SharedPreferences authPrefs = this.context.getSharedPreferences("account-auth", Context.MODE_PRIVATE);
        // The device id is shared with the "account-auth" preferences; it is generated once and
        // persisted, so every later instance reuses the same value.
        String storedDeviceId = authPrefs.getString("device", null);
        if (storedDeviceId == null) {
            storedDeviceId = UUID.randomUUID().toString();
            authPrefs.edit().putString("device", storedDeviceId).commit();
        }

        deviceId = storedDeviceId;
    }

    /**
     * A null body sends a GET, otherwise a JSON POST. Success needs an HTTP 2xx and a JSON
     * envelope whose code is 200, and only the data object is returned; a missing data field
     * throws JSONException.
     */
    public final JSONObject request(String path, JSONObject body) throws IOException, JSONException {
        URL url = new URL(StringUtils.buildUrl(new StringBuilder(), apiBaseUrl, path));
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

        // Redirects are not followed, so a 3xx reply fails the status check below.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);

        try {
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");

                try (OutputStream stream = connection.getOutputStream()) {
                    stream.write(body.toString().getBytes(Charsets.UTF_8));
                }
            }

            int responseCode = connection.getResponseCode();
            if (200 > responseCode || responseCode >= 300) {
                throw new IllegalStateException("更新服务请求失败（" + connection.getResponseCode() + "）");
            }

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), Charsets.UTF_8))) {
                JSONObject response = new JSONObject(StreamUtil.readText(reader));

                if (response.optInt("code") != 200) {
                    throw new IllegalStateException(response.optString("msg", "更新服务响应无效"));
                }

                return response.getJSONObject("data");
            }
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }

    /**
     * The server reply is returned whether or not an update exists; only a reply with has_update
     * true is cached under "release".
     */
    public final JSONObject checkUpdate() throws IOException, JSONException {
        JSONObject response = request(
                "/api/client/version/check?platform=android&version_code=" + versionCode + "&device_id=" + deviceId,
                null
        );

        if (response.optBoolean("has_update")) {
            prefs.edit().putString("release", response.toString()).commit();
        }

        return response;
    }

    public final void startDownload(JSONObject update, boolean automatic) throws JSONException {
        // Returns without enqueuing when cancelled or when the saved phase is already downloading,
        // so repeated calls queue at most one download.
        if (cancelled || StringEquals.equals(getState().optString("phase"), "downloading")) {
            return;
        }

        int targetVersion = update.getJSONObject("latest").getInt("version_code");
        // The phase is set to downloading before the work is enqueued, with total taken from
        // package_size, so the guard above blocks a second call immediately.
        saveState(this, "downloading", targetVersion, null, 0L, update.getJSONObject("latest").getLong("package_size"), 12);
        // The string round trip makes a deep copy, so removing release_notes leaves the caller's
        // object intact and keeps the worker input small, as WorkManager limits the size of Data.
        JSONObject copy = new JSONObject(update.toString());
        copy.getJSONObject("latest").remove("release_notes");
        Data input = new Data.Builder()
                .putString("release", copy.toString())
                .putBoolean("automatic", automatic)
                .build();
        // Automatic downloads wait for an unmetered network; a confirmed one takes any.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(automatic ? NetworkType.UNMETERED : NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UpdateDownloadWorker.class)
                .setInputData(input)
                .setConstraints(constraints)
                .build();
        // KEEP means that if unique work named "client-update" is still pending or running, this
        // new request is discarded.
        Operation operation = WorkManager.getInstance(context).enqueueUniqueWork("client-update", ExistingWorkPolicy.KEEP, request);

        // The listener runs on the executor; if enqueuing failed, the state becomes failed with
        // the exception message, and mask 0 keeps the zero counts as given.
        operation.getResult().addListener(() -> {
            try {
                operation.getResult().get();
            } catch (Exception error) {
                saveState(this, "failed", targetVersion, error.getMessage(), 0L, 0L, 0);
            }
        }, executor);
    }

    /**
     * The saved state gets the suffix appended, while the event keeps the raw message; message
     * must not be null because concat dereferences it.
     */
    public final void fallback(int targetVersion, String message) {
        saveState(this, "fallback", targetVersion, message.concat("，可前往官网下载"), 0L, 0L, 24);
        recordEvent(this, "fallback", targetVersion, message, 0, 8);
    }

    /**
     * Loops until the queue is empty: with 120 events queued it posts 50, 50 and then 20, and
     * returns when a read finds none.
     */
    public final void flushEvents() {
        try {
            while (true) {
                JSONArray batch;

                // Only copying the batch happens under the lock, so recordEvent is not blocked
                // while the network request runs.
                synchronized (this) {
                    JSONArray events = new JSONArray(prefs.getString("events", "[]"));
                    batch = new JSONArray();

                    int limit = Math.min(events.length(), 50);

                    for (int index = 0; index < limit; index++) {
                        batch.put(events.get(index));
                    }
                }

                if (batch.length() == 0) {
                    return;
                }

                request("/api/client/update-events", new JSONObject().put("events", batch));

                // Sent events are removed by event_id, not by position, because recordEvent may
                // have appended or trimmed the queue while the request was in flight.
                synchronized (this) {
                    Set<String> sentIds = new LinkedHashSet<>();
                    for (int index = 0; index < batch.length(); index++) {
                        sentIds.add(batch.getJSONObject(index).getString("event_id"));
                    }

                    JSONArray events = new JSONArray(prefs.getString("events", "[]"));
                    JSONArray kept = new JSONArray();

                    for (int index = 0; index < events.length(); index++) {
                        if (!sentIds.contains(events.getJSONObject(index).getString("event_id"))) {
                            kept.put(events.get(index));
                        }
                    }

                    prefs.edit().putString("events", kept.toString()).commit();
                }
            }
        } catch (Exception ignored) {
        }
    }

    public final JSONObject describeClient() throws JSONException {
        return new JSONObject()
                .put("platform", "android")
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("deviceId", deviceId)
                .put("sessionId", sessionId)
                .put("apiBaseUrl", apiBaseUrl)
                .put("autoDownload", prefs.getBoolean("autoDownload", false));
    }

    public final JSONObject getState() throws JSONException {
        return new JSONObject(Objects.requireNonNull(prefs.getString("state", "{\"phase\":\"idle\"}")));
    }

    public final JSONObject getArtifact() throws JSONException {
        String artifactJson = prefs.getString("artifact", null);
        return artifactJson != null ? new JSONObject(artifactJson) : null;
    }

    public final File getApkFile(JSONObject object) throws JSONException {
        // The name combines target version and expected hash, for example "42-<sha256>.apk", so
        // each release maps to its own file in updatesDir.
        String value = object.getJSONObject("latest").getInt("version_code")
                + "-"
                + object.getString("package_sha256")
                + ".apk";

        return new File(updatesDir, value);
    }

    public final void finishPendingInstall() throws JSONException {
        // A stored 0, the default, means no install is pending and the cleanup below is skipped.
        int targetVersion = prefs.getInt("pendingTo", 0);

        // Reaching or passing the pending target counts as success, so a later version installed
        // in between still clears the pending record.
        if (targetVersion > 0 && versionCode >= targetVersion) {
            // The event's source is the version stored in pendingFrom, not the version now
            // running.
            recordEvent(this, "install_ok", targetVersion, null, prefs.getInt("pendingFrom", 0), 4);
            JSONObject artifact = getArtifact();

            if (artifact != null) {
                getApkFile(artifact).delete();
            }

            // The artifact and both pending keys are removed together, so the success event is
            // recorded once per pending install.
            prefs.edit().remove("artifact").remove("pendingTo").remove("pendingFrom").commit();
            saveState(this, "idle", 0, null, 0L, 0L, 28);
        }

        // Always runs, on the single-threaded executor, so it never overlaps another flush.
        executor.execute(this::flushEvents);
    }

    public final void verifyApk(File apk, JSONObject data) throws Exception {
        JSONObject latest = data.getJSONObject("latest");
        // The size check comes first because it is cheap and rejects a truncated download before
        // the whole file is hashed.
        if (apk.length() != latest.getLong("package_size")) {
            throw rejectApk("安装包大小校验失败");
        }

        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");

        try (FileInputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int count;

            // read returns -1 at end of file; a zero-length read is simply added as nothing.
            while ((count = input.read(buffer)) >= 0) {
                sha256.update(buffer, 0, count);
            }
        }

        if (!toHex(sha256.digest()).equals(data.getString("package_sha256"))) {
            throw rejectApk("安装包 SHA-256 校验失败");
        }

        ApkVerifier.Result verification;

        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            DataSource source = DataSources.asDataSource(file.getChannel(), 0L, file.length());
            // apksig checks the APK's own signature blocks, independent of the hash the server
            // supplied.
            verification = new ApkVerifier.Builder(source).build().verify();
        }

        if (!verification.isVerified()) {
            throw rejectApk("APK 签名校验失败");
        }

        PackageManager packageManager = this.context.getPackageManager();
        Set<String> installedSignatureHashes = new LinkedHashSet<>();
        // Signing-certificate info is requested on API 28 and above, the older signatures field
        // below that.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installedPackage = packageManager.getPackageInfo(this.context.getPackageName(), flags);
        Signature[] installedSignatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? installedPackage.signingInfo.getApkContentsSigners()
                : installedPackage.signatures;

        // Each signer of the installed app is reduced to a hex SHA-256 of its encoded certificate,
        // matching the form computed for the new APK below.
        for (Signature item : installedSignatures) {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(item.toByteArray());
            installedSignatureHashes.add(toHex(digest));
        }

        Set<String> packageCertificates = new LinkedHashSet<>();

        List<X509Certificate> rawCertificates = verification.getSignerCertificates();

        for (X509Certificate certificate : rawCertificates) {
            packageCertificates.add(toHex(MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
        }

        // The two sets must be equal, so an extra or a missing signer in the new APK rejects it,
        // not only a different one.
        if (!installedSignatureHashes.equals(packageCertificates)) {
            throw rejectApk("APK 签名证书与当前客户端不一致");
        }

        // getPackageArchiveInfo returns null when the file cannot be parsed as a package.
        PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(apk.getAbsolutePath(), 0);

        if (archiveInfo == null) {
            throw rejectApk("无法读取 APK");
        }

        long packageVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archiveInfo.getLongVersionCode() : archiveInfo.versionCode;
        // The APK must carry this app's package name and exactly the version_code the server
        // announced; a higher or lower code is rejected too.
        if (!StringEquals.equals(archiveInfo.packageName, this.context.getPackageName()) || packageVersion != latest.getLong("version_code")) {
            throw rejectApk("APK 应用身份或版本不匹配");
        }
    }

    // Shows the message and returns an exception carrying it.
    private static IllegalStateException rejectApk(String message) {
        ToastLogger.show(message);
        return new IllegalStateException(message);
    }

    public final boolean isOnWifi() {
        ConnectivityManager manager = this.context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());

        // With no active network, capabilities are null and the result is false.
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
