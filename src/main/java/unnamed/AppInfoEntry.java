/*
 * Captures an installed app's package name, uid and display label from its ApplicationInfo once,
 * at construction.
 */
package unnamed;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * One installed app as the game picker lists it.
 */
public final class AppInfoEntry {
    public final String label;
    public final String packageName;
    public final int uid;

    public AppInfoEntry(ApplicationInfo info, PackageManager pm) {
        this.packageName = info.packageName;
        this.uid = info.uid;
        CharSequence loaded = info.loadLabel(pm);
        // A null label falls back to the package name.
        this.label = loaded == null ? info.packageName : loaded.toString();
    }
}
