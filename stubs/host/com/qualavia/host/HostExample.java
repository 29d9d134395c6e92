// The host example: plays the Tauri runtime and the phone under Robolectric and runs a script of
// JSON lines (README, "Start"), printing how each command settles and each activity the app opens.
// Run with -Pexample.
package com.qualavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import app.tauri.plugin.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void runScript() throws Exception {
        String script = System.getProperty("example", "");
        if (script.isEmpty()) {
            throw new IllegalArgumentException("Name a script: -Dexample=examples/NAME.jsonl");
        }
        ApiServer server = ApiServer.start();
        HostRuntime host = new HostRuntime();
        HostRuntime.Result pending = null;
        HostRuntime.Result last = null;
        Map<String, String> names = new HashMap<>();
        for (String raw : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (raw.isBlank() || raw.startsWith("#")) {
                continue;
            }
            String line = raw;
            for (Map.Entry<String, String> name : names.entrySet()) {
                line = line.replace("${" + name.getKey() + "}", name.getValue());
            }
            JSObject step = new JSObject(line);
            if (step.has("command")) {
                System.out.println("> " + step.getString("command") + " " + step.optJSONObject("args"));
                JSObject args = step.has("args") ? new JSObject(step.getJSONObject("args").toString()) : null;
                pending = host.call(step.getString("command"), args);
                last = pending;
            } else {
                System.out.println("# " + line);
                act(host, server, step, names, last);
                if (pending != null) {
                    host.await(pending);
                }
            }
            if (pending != null && pending.settled) {
                String shown = pending.toString();
                System.out.println("  " + (shown.length() > 400 ? shown.substring(0, 400) + " ..." : shown));
                pending = null;
            } else if (pending != null) {
                System.out.println("  (waiting for the user)");
            }
            Intent opened;
            // Under Robolectric a started activity is only recorded, not launched, so each one is
            // taken off the queue and printed here; none of them runs.
            while ((opened = shadowOf(host.activity).getNextStartedActivity()) != null) {
                System.out.println("  opened: " + describe(opened));
            }
        }
    }

    /** An activity the app started: its action, type, data, component and url extra, where present. */
    private static String describe(Intent intent) {
        StringBuilder line = new StringBuilder();
        for (Object part : new Object[] {intent.getAction(), intent.getType(), intent.getData(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName(),
                intent.hasExtra("url") ? "url=" + intent.getStringExtra("url") : null}) {
            if (part != null) {
                line.append(line.length() == 0 ? "" : " ").append(part);
            }
        }
        return line.toString();
    }

    /** A host line: what the phone or its user does. */
    private static void act(HostRuntime host, ApiServer server, JSObject step, Map<String, String> names,
            HostRuntime.Result last) throws Exception {
        switch (step.getString("host")) {
            case "release": {
                ApiServer.Release release = new ApiServer.Release();
                release.versionCode = step.getInt("versionCode");
                release.apk = ReleaseApk.build(host.activity.getPackageName(), release.versionCode, ReleaseApk.APP);
                release.mode = step.optString("mode", "auto");
                release.redirect = step.optBoolean("redirect");
                server.release = release;
                break;
            }
            case "wifi":
                HostRuntime.setWifi(step.getBoolean("on"));
                break;
            case "worker":
                System.out.println("  worker: " + HostWork.runEnqueued(host.activity));
                break;
            case "events":
                Thread.sleep(500);
                System.out.println("  server got update events: " + server.updateEvents);
                break;
            case "linkCode":
                names.put("code", server.issueLinkCode(step.getString("account")));
                break;
            case "remember": {
                Object value = last.value;
                for (String key : step.getString("path").split("\\.")) {
                    value = ((org.json.JSONObject) value).get(key);
                }
                names.put(step.getString("name"), String.valueOf(value));
                break;
            }
            case "account":
                server.addAccount(step.getString("username"), step.getString("password"));
                break;
            case "tokenLifetime":
                server.accessTokenLifetimeMs = step.getLong("ms");
                break;
            case "clipboard":
                host.activity.getSystemService(android.content.ClipboardManager.class)
                        .setPrimaryClip(android.content.ClipData.newPlainText("text", step.getString("text")));
                break;
            case "install":
                HostRuntime.installApp(step.getString("package"), step.getString("label"), step.getInt("uid"));
                break;
            case "tapItem":
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(step.getInt("index"));
                break;
            case "tapButton": {
                String button = step.getString("button");
                int which = button.equals("positive") ? DialogInterface.BUTTON_POSITIVE
                        : button.equals("negative") ? DialogInterface.BUTTON_NEGATIVE : DialogInterface.BUTTON_NEUTRAL;
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                dialog.getButton(which).performClick();
                break;
            }
            case "vpnConsent":
                // Consent is taken as given here: prepare is made to return null, as Android's
                // VpnService.prepare does once the user has agreed, and RESULT_OK goes straight to
                // the plugin without any consent screen being shown.
                ShadowVpnService.setPrepareResult(null);
                host.plugin.handleActivityResult(Activity.RESULT_OK, null);
                break;
            case "tun":
                TunDevice.write(step.getString("hex"));
                break;
            case "wait":
                host.pass(step.getLong("ms"));
                break;
            default:
                throw new IllegalArgumentException("Unknown host line: " + step);
        }
        host.step();
    }
}
