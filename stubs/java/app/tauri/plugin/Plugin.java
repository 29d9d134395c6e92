// Stand-in for the Tauri runtime's plugin base class: the runtime constructs each plugin with the
// Activity that hosts the web view, and routes activity results to the named callback.
package app.tauri.plugin;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

public abstract class Plugin {
    private final Activity activity;
    private Invoke resultInvoke;
    private String resultCallback;

    public Plugin(Activity activity) {
        this.activity = activity;
    }

    public void startActivityForResult(Invoke invoke, Intent intent, String callbackName) {
        resultInvoke = invoke;
        resultCallback = callbackName;
        activity.startActivityForResult(intent, 1);
    }

    /** The runtime's part: hands the started activity's result to the callback named for it. */
    public void handleActivityResult(int resultCode, Intent data) throws Exception {
        Invoke invoke = resultInvoke;
        String callback = resultCallback;
        resultInvoke = null;
        resultCallback = null;
        getClass().getMethod(callback, Invoke.class, ActivityResult.class)
                .invoke(this, invoke, new ActivityResult(resultCode, data));
    }
}
