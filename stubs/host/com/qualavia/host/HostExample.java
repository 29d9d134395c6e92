// The host example: plays the Tauri runtime and the phone under Robolectric and runs a script of
// JSON lines (README, "Start"), printing how each command settles. Run with -Pexample.
package com.qualavia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import app.tauri.plugin.JSObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
        HostRuntime host = new HostRuntime();
        HostRuntime.Result pending = null;
        for (String line : Files.readAllLines(Paths.get(script), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            JSObject step = new JSObject(line);
            if (step.has("command")) {
                System.out.println("> " + step.getString("command") + " " + step.optJSONObject("args"));
                JSObject args = step.has("args") ? new JSObject(step.getJSONObject("args").toString()) : null;
                pending = host.call(step.getString("command"), args);
            } else {
                System.out.println("# " + line);
                act(host, step);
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
        }
    }

    /** A host line: what the phone or its user does. */
    private static void act(HostRuntime host, JSObject step) throws Exception {
        switch (step.getString("host")) {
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
                ShadowVpnService.setPrepareResult(null);
                host.plugin.handleActivityResult(Activity.RESULT_OK, null);
                break;
            case "tun":
                TunDevice.write(hex(step.getString("hex")));
                break;
            case "wait":
                host.pass(step.getLong("ms"));
                break;
            default:
                throw new IllegalArgumentException("Unknown host line: " + step);
        }
        host.step();
    }

    static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
