package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Shows a short message to the user and logs it. The plugin hands in the application context when
 * it loads; before that, messages are only logged.
 */
public final class ToastLogger {
    private static volatile Context context;

    private ToastLogger() {}

    public static void init(Context applicationContext) {
        context = applicationContext.getApplicationContext();
    }

    public static void show(String message) {
        Log.w("Capture", message);
        Context current = context;
        if (current != null) {
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(current, message, Toast.LENGTH_SHORT).show());
        }
    }
}
