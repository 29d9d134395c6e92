package unnamed;

import app.tauri.plugin.Invoke;

import org.json.JSONObject;

/**
 * Starts the background download of an update and settles the command that asked for it.
 */
public final class UpdateDownload {
    public final UpdateBridge bridge;
    public final JSONObject info;
    public final boolean automatic;
    public final Invoke invoke;

    public UpdateDownload(UpdateBridge bridge, JSONObject info, boolean automatic, Invoke invoke) {
        this.bridge = bridge;
        this.info = info;
        this.automatic = automatic;
        this.invoke = invoke;
    }

    public void start() {
        try {
            bridge.getManager().startDownload(info, automatic);
            invoke.resolve();
        } catch (Exception e) {
            invoke.reject(e.getMessage() == null ? "更新操作失败" : e.getMessage());
        }
    }
}
