package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.tauri.plugin.JSObject;

import com.qualavia.capture.CaptureService;
import com.qualavia.host.ApiServer;
import com.qualavia.host.HostRuntime;
import com.qualavia.host.HostWork;
import com.qualavia.host.ReleaseApk;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private HostRuntime host;
    private ApiServer server;
    private UpdateManager manager;

    @Before
    public void setUp() throws Exception {
        server = ApiServer.start();
        host = new HostRuntime();
        manager = UpdateManager.holder.getInstance(host.activity);
        for (File stale : manager.updatesDir.listFiles()) stale.delete();
        HostRuntime.setWifi(true);
    }

    @After
    public void tearDown() {
        CaptureService.active = false;
    }

    private void release(String mode) throws Exception {
        ApiServer.Release release = new ApiServer.Release();
        release.apk = ReleaseApk.build(host.activity.getPackageName(), 20, ReleaseApk.APP);
        release.versionCode = 20;
        release.mode = mode;
        release.notes = "fixes";
        server.release = release;
    }

    private HostRuntime.Result update(String command, JSObject data) throws Exception {
        return host.call("update", new JSObject().put("command", command).put("data", data == null ? new JSObject() : data));
    }

    private List<String> sentEvents() throws Exception {
        for (int i = 0; i < 200 && server.updateEvents.isEmpty(); i++) Thread.sleep(20);
        manager.executor.submit(() -> { }).get();
        String[] names = new String[server.updateEvents.size()];
        for (int i = 0; i < names.length; i++) names[i] = server.updateEvents.get(i).getString("event");
        return Arrays.asList(names);
    }

    @Test
    public void stateInfoPreferencesEventsAndSync() throws Exception {
        assertEquals("idle", update("state", null).value.getString("phase"));
        JSObject info = update("info", null).value;
        assertEquals(19, info.getInt("versionCode"));
        assertEquals(ApiServer.ORIGIN, info.getString("apiBaseUrl"));
        assertFalse(info.getBoolean("autoDownload"));
        update("preferences", new JSObject().put("autoDownload", true));
        assertTrue(update("info", null).value.getBoolean("autoDownload"));
        assertEquals("Failed requirement.", update("event", new JSObject().put("event", "other").put("toCode", 20)).error);
        assertNull(update("event", new JSObject().put("event", "prompt_shown").put("toCode", 20)).error);
        assertEquals(List.of("prompt_shown"), sentEvents());
        assertEquals(19, server.updateEvents.get(0).getInt("from_code"));

        release("auto");
        update("sync", new JSObject().put("active", true));
        assertEquals("请等待观测记录读取和同步完成", update("download", new JSObject().put("versionCode", 20)).error);
    }

    @Test
    public void readyReportsAnInstallThatTook() throws Exception {
        manager.prefs.edit().putInt("pendingTo", 19).putInt("pendingFrom", 18).commit();
        UpdateManager.saveState(manager, "ready", 19, "", 0, 0, 0);
        assertNull(update("ready", null).error);
        assertEquals(List.of("install_ok"), sentEvents());
        assertEquals(18, server.updateEvents.get(0).getInt("from_code"));
        assertEquals("idle", manager.getState().getString("phase"));
        assertFalse(manager.prefs.contains("pendingTo"));
    }

    @Test
    public void downloadOnWifiEnqueuesTheUniqueWork() throws Exception {
        release("auto");
        assertNull(update("download", new JSObject().put("versionCode", 20)).error);
        List<WorkInfo> work = WorkManager.getInstance(host.activity).getWorkInfosForUniqueWork("client-update").get();
        assertEquals(1, work.size());
        assertEquals("downloading", manager.getState().getString("phase"));
        assertEquals("版本已暂停或变更，请重新检查", update("download", new JSObject().put("versionCode", 21)).error);
    }

    @Test
    public void offWifiAsksFirstAndContinueOrCancel() throws Exception {
        release("auto");
        HostRuntime.setWifi(false);
        HostRuntime.Result cancelled = update("download", new JSObject().put("versionCode", 20));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("未使用 Wi-Fi"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.await(cancelled);
        assertTrue(cancelled.settled);
        assertTrue(WorkManager.getInstance(host.activity).getWorkInfosForUniqueWork("client-update").get().isEmpty());

        HostRuntime.Result continued = update("download", new JSObject().put("versionCode", 20));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.await(continued);
        assertNull(continued.error);
        assertEquals(1, WorkManager.getInstance(host.activity).getWorkInfosForUniqueWork("client-update").get().size());
    }

    @Test
    public void redirectModeAndTheDownloadPageOpenTheBrowser() throws Exception {
        release("redirect");
        assertNull(update("download", new JSObject().put("versionCode", 20)).error);
        Intent opened = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(ApiServer.ORIGIN + "/download", opened.getDataString());
        assertNull(update("downloadPage", new JSObject().put("downloadUrl", "https://localhost/fallback")).error);
        assertEquals(ApiServer.ORIGIN + "/download", shadowOf(host.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aRunningCaptureRefusesTheDownload() throws Exception {
        release("auto");
        CaptureService.active = true;
        assertEquals("请等待观测记录读取和同步完成", update("download", new JSObject().put("versionCode", 20)).error);
    }

    private ListenableWorker.Result runWorker() throws Exception {
        JSONObject check = manager.checkUpdate();
        manager.startDownload(check, false);
        return HostWork.runEnqueued(host.activity);
    }

    @Test
    public void theWorkerDownloadsVerifiesAndIsReady() throws Exception {
        release("auto");
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals("ready", manager.getState().getString("phase"));
        File apk = manager.getApkFile(manager.getArtifact());
        assertEquals(server.release.apk.length(), apk.length());
        assertEquals(List.of("download_ok"), sentEvents());

        assertNull(update("install", null).error);
        Intent install = shadowOf(host.activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals(20, manager.prefs.getInt("pendingTo", 0));
    }

    @Test
    public void theWorkerResumesWithARangeAndFollowsARedirect() throws Exception {
        release("auto");
        server.release.redirect = true;
        JSONObject check = manager.checkUpdate();
        byte[] whole = Files.readAllBytes(server.release.apk.toPath());
        Files.write(manager.getApkFile(check).toPath(), Arrays.copyOf(whole, 1000));
        manager.startDownload(check, false);
        assertEquals(ListenableWorker.Result.success(), HostWork.runEnqueued(host.activity));
        assertTrue(server.requests.contains("GET /go/20.apk"));
        assertTrue(server.requests.contains("GET /downloads/20.apk"));
        assertTrue(server.requests.contains("RANGE 1000"));
        assertEquals("ready", manager.getState().getString("phase"));
    }

    @Test
    public void aWrongHashFallsBack() throws Exception {
        release("auto");
        server.release.sha256 = "0000000000000000000000000000000000000000000000000000000000000000";
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        JSONObject state = manager.getState();
        assertEquals("fallback", state.getString("phase"));
        assertEquals("安装包 SHA-256 校验失败，可前往官网下载", state.getString("message"));
        assertEquals(List.of("download_ok", "verify_fail", "fallback"), sentEvents());

        // The failed work is finished, so a good package offered afterwards is downloaded anew.
        server.release.sha256 = null;
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertEquals("ready", manager.getState().getString("phase"));
    }

    @Test
    public void aHostOutsideTheListIsNotDownloadedFrom() throws Exception {
        release("auto");
        server.release.packageUrl = "https://downloads.invalid/20.apk";
        assertEquals(ListenableWorker.Result.failure(), runWorker());
        assertEquals("fallback", manager.getState().getString("phase"));
        assertFalse(server.requests.contains("GET /downloads/20.apk"));
        assertEquals("安装包域名不在 HTTPS 白名单中，可前往官网下载", manager.getState().getString("message"));
        assertEquals(List.of("download_fail", "fallback"), sentEvents());
    }

    @Test
    public void anInstallFailingOnAStoredArtifactWithoutAVersionIsRejected() throws Exception {
        manager.prefs.edit().putString("artifact", "{}").commit();
        assertEquals("No value for latest", update("install", null).error);
        assertEquals("fallback", manager.getState().getString("phase"));
    }

    @Test
    public void verifyApkAcceptsOnlyTheAppsOwnSigner() throws Exception {
        File own = ReleaseApk.build(host.activity.getPackageName(), 20, ReleaseApk.APP);
        File other = ReleaseApk.build(host.activity.getPackageName(), 20, ReleaseApk.OTHER);
        manager.verifyApk(own, describe(own));
        try {
            manager.verifyApk(other, describe(other));
            throw new AssertionError("another signer was accepted");
        } catch (IllegalStateException expected) {
            assertEquals("APK 签名证书与当前客户端不一致", expected.getMessage());
        }
    }

    private static JSONObject describe(File apk) throws Exception {
        return new JSONObject().put("latest", new JSONObject().put("version_code", 20).put("package_size", apk.length()))
                .put("package_sha256", UpdateManager.toHex(java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk.toPath()))));
    }
}
