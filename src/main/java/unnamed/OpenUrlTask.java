/*
 * Opens the URL through an ACTION_VIEW intent on the bridge's activity, then resolves the Invoke.
 * Any exception, such as no app being able to handle the intent, rejects it instead.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;

import app.tauri.plugin.Invoke;

/**
 * Opens a download page in the browser and settles the command.
 */
public final class OpenUrlTask implements Runnable {
    public final UpdateBridge bridge;
    public final Invoke invoke;
    public final String url;

    public OpenUrlTask(UpdateBridge bridge, Invoke invoke, String url) {
        this.bridge = bridge;
        this.invoke = invoke;
        this.url = url;
    }

    @Override
    public void run() {
        try {
            bridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            // Reached only after startActivity returns, so one run never both resolves and
            // rejects.
            invoke.resolve();
        } catch (Exception e) {
            invoke.reject("无法打开下载页面");
        }
    }
}
