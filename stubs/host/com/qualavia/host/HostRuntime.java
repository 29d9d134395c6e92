// Stand-in for the Tauri runtime's part on Android, under Robolectric: it creates MainActivity,
// loads the plugin, passes each command to it as an Invoke, and plays the phone (the main looper,
// started services, the user's taps and consent). Used by the host example and the tests.
package com.qualavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import app.tauri.annotation.Command;
import app.tauri.annotation.TauriPlugin;
import app.tauri.plugin.Invoke;
import app.tauri.plugin.JSObject;
import app.tauri.plugin.Plugin;

import com.qualavia.capture.CaptureService;
import com.qualavia.capture.ExamplePlugin;
import com.qualavia.gachaanalyzer.MainActivity;

import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

public final class HostRuntime implements Invoke.Listener {
    /** How a command ended: its resolved value, or its rejection message. */
    public static final class Result {
        public volatile boolean settled;
        public volatile JSObject value;
        public volatile String error;

        @Override
        public String toString() {
            return error != null ? "reject: " + error : "resolve: " + (value == null ? "null" : value.toString());
        }
    }

    public final Activity activity;
    public final ExamplePlugin plugin;
    private final ConcurrentHashMap<Invoke, Result> results = new ConcurrentHashMap<>();
    private ServiceController<CaptureService> capture;

    /** Starts the app: a new process, so the process-wide update manager is made anew. */
    public HostRuntime() throws Exception {
        unnamed.UpdateManager.instance = null;
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        HostWork.initialize(activity);
        ReleaseApk.setInstalledSigner(activity, ReleaseApk.APP);
        // Until the user consents, the phone answers VpnService.prepare with its consent dialog.
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(
                new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
        plugin = (ExamplePlugin) load(ExamplePlugin.class, activity);
    }

    /** Loads a plugin class the way the runtime does: annotated, and constructed with the activity. */
    static Plugin load(Class<? extends Plugin> type, Activity activity) throws Exception {
        if (!type.isAnnotationPresent(TauriPlugin.class)) {
            throw new IllegalArgumentException(type + " is not a Tauri plugin");
        }
        return type.getConstructor(Activity.class).newInstance(activity);
    }

    @Override
    public void settled(Invoke invoke, JSObject value, String error) {
        Result result = results.get(invoke);
        if (result.settled) {
            throw new IllegalStateException(invoke.command + " settled twice");
        }
        result.value = value;
        result.error = error;
        result.settled = true;
    }

    /** Calls a command and waits until it settles, or until a dialog waits for the user. */
    public Result call(String command, JSObject args) throws Exception {
        Result result = start(command, args);
        await(result);
        return result;
    }

    public Result start(String command, JSObject args) throws Exception {
        Invoke invoke = new Invoke(command, args == null ? new JSObject() : args, this);
        Result result = new Result();
        results.put(invoke, result);
        Method method = plugin.getClass().getMethod(command, Invoke.class);
        if (!method.isAnnotationPresent(Command.class)) {
            throw new IllegalArgumentException(command + " is not a command");
        }
        try {
            method.invoke(plugin, invoke);
        } catch (java.lang.reflect.InvocationTargetException e) {
            if (!result.settled) {
                invoke.reject(String.valueOf(e.getCause().getMessage()));
            }
        }
        return result;
    }

    /** Runs the phone until the result settles, a dialog is showing, or ten seconds pass. */
    public void await(Result result) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!result.settled && System.currentTimeMillis() < end) {
            step();
            if (org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                    && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** One turn of the phone: the main looper's due work, then any service start requests. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = application.getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(CaptureService.class.getName())) {
                if (capture == null) {
                    capture = Robolectric.buildService(CaptureService.class, intent).create();
                }
                capture.withIntent(intent).startCommand(0, 1);
                if (shadowOf(capture.get()).isStoppedBySelf()) {
                    capture.destroy();
                    capture = null;
                }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the phone for the given time. */
    public void pass(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            Thread.sleep(10);
        }
    }

    public CaptureService captureService() {
        return capture == null ? null : capture.get();
    }

    /** Puts the phone on Wi-Fi, or on a mobile network. */
    public static void setWifi(boolean wifi) {
        android.net.ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager.class);
        android.net.NetworkCapabilities capabilities = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(wifi ? android.net.NetworkCapabilities.TRANSPORT_WIFI
                : android.net.NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** Installs an app with a launcher activity, as the user would. */
    public static void installApp(String packageName, String label, int uid) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.uid = uid;
        app.enabled = true;
        app.flags = ApplicationInfo.FLAG_INSTALLED;
        app.nonLocalizedLabel = label;
        app.name = label;
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        launcher.activityInfo.applicationInfo = app;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), launcher);
    }
}
