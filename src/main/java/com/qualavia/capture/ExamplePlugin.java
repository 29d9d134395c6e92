/*
 * Bridges web-side commands to the capture service and the app's clients. Most commands queue
 * their work on a background executor, either this plugin's or the update, link or account
 * client's, and settle the Invoke from there; status, stop and accountOpen answer straight away. A
 * capture start has two paths: handleStart checks the selected game and, if VPN consent is
 * missing, parks the StartArgs in pendingStart until vpnConsent receives the activity result, and
 * both paths end in startService. Status is read from CaptureService's static fields, with no
 * binding to the service.
 */
package com.qualavia.capture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import app.tauri.annotation.ActivityCallback;
import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import unnamed.AccountClient;
import unnamed.AppInfoEntry;
import unnamed.CaptureHelper;
import unnamed.DiagnosticTrace;
import unnamed.LinkApiClient;
import unnamed.ListPromptCallback;
import unnamed.TaskRunnable;
import unnamed.PairTaskRunnable;
import unnamed.ToastLogger;
import unnamed.UpdateBridge;
import unnamed.UriArgs;

/**
 * The plugin the Tauri runtime loads: it creates the project's clients and hands each command to
 * the runnables that do the work, on the executors those clients hold.
 */
@TauriPlugin
public final class ExamplePlugin extends Plugin {
    /**
     * Name of the preferences file in which selectGame stores the picked package under the key
     * "package".
     */
    private static final String PREF_NAME = "capture-game";

    /** The activity that hosts the web view; the runtime's Plugin keeps its own copy private. */
    private final Activity activity;
    public final UpdateBridge updates;
    public final LinkApiClient link;
    public final AccountClient account;
    /** Capture preflight, export and the app list run here, off the main thread. */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /** A start waiting for the user's VPN consent. */
    private StartArgs pendingStart;

    public ExamplePlugin(Activity activity) {
        super(activity);
        this.activity = activity;
        // ToastLogger gets the application context, which outlives this activity.
        ToastLogger.init(activity.getApplicationContext());
        updates = new UpdateBridge(activity);
        link = new LinkApiClient(activity);
        account = new AccountClient(activity, this);
    }

    @Command
    public void startCapture(Invoke invoke) {
        StartArgs args = invoke.parseArgs(StartArgs.class);
        executor.execute(new TaskRunnable(this, invoke.getArgs(), invoke, args));
    }

    /**
     * The preflight checks the selected game against the uid the caller saw when it picked it; then
     * the VPN consent is asked for if needed, and the capture service started.
     */
    public static void handleStart(ExamplePlugin plugin, JSONObject update, Invoke invoke, StartArgs args) {
        try {
            String game = CaptureHelper.getSelectedPackage(plugin.activity);
            // A start without savedPath is rejected here, before the user is asked for consent.
            args.getSavedPath();
            // A missing uid reaches the check as -1.
            if (!CaptureHelper.validateGamePackage(plugin.activity, game, update.optInt("uid", -1))) {
                invoke.reject("所选游戏无法开始采集");
                return;
            }
            // prepare returns null once this app already holds VPN consent; otherwise it returns
            // the intent for the system consent dialog.
            Intent consent = VpnService.prepare(plugin.activity);
            if (consent != null) {
                // Held under the plugin's lock because vpnConsent takes it in another call; a
                // second start before the result arrives replaces the first.
                synchronized (plugin) {
                    plugin.pendingStart = args;
                }
                // The name must match the @ActivityCallback method that receives the result.
                plugin.startActivityForResult(invoke, consent, "vpnConsent");
                return;
            }
            plugin.startService(invoke, game, args.getSavedPath());
        } catch (Exception e) {
            invoke.reject("开始采集失败：" + e.getMessage());
        }
    }

    @ActivityCallback
    public void vpnConsent(Invoke invoke, ActivityResult result) {
        StartArgs args;
        // Taking and clearing in one step means each consent result consumes at most one pending
        // start.
        synchronized (this) {
            args = pendingStart;
            pendingStart = null;
        }
        // A result with no pending start is rejected the same way as a refusal.
        if (result.getResultCode() != Activity.RESULT_OK || args == null) {
            invoke.reject("未授予 VPN 权限");
            return;
        }
        startService(invoke, CaptureHelper.getSelectedPackage(activity), args.getSavedPath());
    }

    private void startService(Invoke invoke, String game, String savedPath) {
        Intent intent = new Intent(activity, CaptureService.class)
                .setAction(CaptureService.ACTION_START)
                .putExtra("game", game)
                .putExtra("savedPath", savedPath);
        // startForegroundService obliges the service to call startForeground soon, which
        // startCapture does first.
        ContextCompat.startForegroundService(activity, intent);
        // Resolves before the service has run, so the status inside is the previous one plus
        // starting and game.
        invoke.resolve(status().put("starting", true).put("game", game));
    }

    @Command
    public void stopCapture(Invoke invoke) {
        // The stop runs later in the service, so the status resolved here may still show the
        // capture as active.
        activity.startService(new Intent(activity, CaptureService.class).setAction(CaptureService.ACTION_STOP));
        invoke.resolve(status());
    }

    @Command
    public void captureStatus(Invoke invoke) {
        invoke.resolve(status());
    }

    private static JSObject status() {
        try {
            // Parses the service's last published JSON; if that fails, only the active flag is
            // reported.
            return new JSObject(CaptureService.diagnosticJson);
        } catch (Exception e) {
            return new JSObject().put("active", CaptureService.active);
        }
    }

    @Command
    public void exportDiagnostics(Invoke invoke) {
        UriArgs args = invoke.parseArgs(UriArgs.class);
        executor.execute(new TaskRunnable(this, args, Uri.parse(args.uri), invoke, 0));
    }

    public static void handleUri(ExamplePlugin plugin, UriArgs args, Uri uri, Invoke invoke) {
        // try-with-resources closes the stream whether the export succeeds or fails.
        try (OutputStream output = plugin.activity.getContentResolver().openOutputStream(uri)) {
            DiagnosticTrace.exportTo(plugin.activity, output);
            invoke.resolve(new JSObject().put("uri", args.uri));
        } catch (Exception e) {
            invoke.reject("导出失败：" + e.getMessage());
        }
    }

    @Command
    public void selectGame(Invoke invoke) {
        executor.execute(() -> {
            // The app lists are built off the main thread; the picker then runs on the UI thread
            // with both the full list and the known-game list.
            ArrayList<AppInfoEntry> all = CaptureHelper.getLaunchableApps(activity);
            ArrayList<AppInfoEntry> games = new ArrayList<>();
            for (AppInfoEntry entry : all) {
                // An app counts as a game only when describePackage marks it known_game.
                if (CaptureHelper.describePackage(activity, entry.packageName).optBoolean("known_game")) {
                    games.add(entry);
                }
            }
            activity.runOnUiThread(new TaskRunnable(activity, all, games, new ListPromptCallback() {
                @Override
                public void onPicked(AppInfoEntry entry) {
                    // commit writes synchronously, so the choice is stored before the caller is
                    // resolved.
                    activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit().putString("package", entry.packageName).commit();
                    invoke.resolve(new JSObject().put("package", entry.packageName).put("label", entry.label).put("uid", entry.uid));
                }

                @Override
                public void onCancelled() {
                    invoke.reject("未选择游戏");
                }
            }, 2));
        });
    }

    @Command
    public void update(Invoke invoke) {
        UpdateArgs args = invoke.parseArgs(UpdateArgs.class);
        // Update work runs on the update client's own executor, not on this plugin's.
        updates.executor.execute(new TaskRunnable(args.getCommand(), invoke, updates, new JSONObject(args.getData()), 8));
    }

    @Command
    public void link(Invoke invoke) {
        UpdateArgs args = invoke.parseArgs(UpdateArgs.class);
        Map<String, Object> data = args.getData();
        // An empty data map is passed on as null.
        link.executor.execute(new TaskRunnable(args.getCommand(), link, data.isEmpty() ? null : data, invoke, 3));
    }

    @Command
    public void readClipboard(Invoke invoke) {
        link.executor.execute(new PairTaskRunnable(4, link, invoke));
    }

    @Command
    public void accountRequest(Invoke invoke) {
        account.executor.execute(() -> {
            try {
                JSObject response = account.sendRequest(invoke.getArgs());
                // A null response is rejected as invalid, while exceptions are rejected with their
                // message.
                if (response == null) {
                    invoke.reject("账号请求无效");
                } else {
                    invoke.resolve(response);
                }
            } catch (Exception e) {
                invoke.reject("账号请求失败：" + e.getMessage());
            }
        });
    }

    @Command
    public void accountLoad(Invoke invoke) {
        account.executor.execute(() -> {
            try {
                JSONObject session = account.readSession();
                // A missing session resolves as a JSON null value, not as a rejection.
                invoke.resolve(new JSObject().put("value", session == null ? JSONObject.NULL : session));
            } catch (Exception e) {
                invoke.reject("读取账号会话失败");
            }
        });
    }

    @Command
    public void accountSave(Invoke invoke) {
        JSONObject args = invoke.getArgs();
        // Both an absent key and an explicit null become null; the arguments are read here, before
        // the task is queued.
        String session = args.isNull("session") ? null : args.optString("session");
        account.executor.execute(() -> {
            try {
                account.saveSession(session);
                invoke.resolve();
            } catch (Exception e) {
                invoke.reject("保存账号会话失败");
            }
        });
    }

    @Command
    public void accountOpen(Invoke invoke) {
        // Resolves at once, without waiting for the UI-thread task to run.
        activity.runOnUiThread(new PairTaskRunnable(0, account, Uri.parse(invoke.getArgs().optString("url"))));
        invoke.resolve();
    }
}
