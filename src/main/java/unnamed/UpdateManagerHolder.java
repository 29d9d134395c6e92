package unnamed;

import android.content.Context;

/**
 * Holds the process's one UpdateManager, created on first use with the application context.
 */
public final class UpdateManagerHolder extends EmptyBase {
    public UpdateManagerHolder(int marker) {
        super(marker);
    }

    public UpdateManager getInstance(Context context) {
        UpdateManager current = UpdateManager.instance;
        if (current != null) {
            return current;
        }
        synchronized (this) {
            if (UpdateManager.instance == null) {
                UpdateManager.instance = new UpdateManager(context.getApplicationContext());
            }
            return UpdateManager.instance;
        }
    }
}
