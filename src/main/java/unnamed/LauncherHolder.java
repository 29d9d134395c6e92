/*
 * Holds a WorkManager WorkLauncher in a final field, used to stop work later.
 */
package unnamed;

import androidx.work.impl.WorkLauncher;

public final class LauncherHolder {
    public final WorkLauncher launcher;

    public LauncherHolder(WorkLauncher launcher) {
        this.launcher = launcher;
    }
}
