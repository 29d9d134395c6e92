/*
 * Routes a dialog button press by kind: kind 2 casts target to UpdateDownload and starts it, and
 * any other kind casts target to Invoke and resolves it.
 */
package unnamed;

import android.content.DialogInterface;

import app.tauri.plugin.Invoke;

/**
 * Kind 1 settles the waiting command (the user declined); kind 2 starts the download.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // target's runtime type must match kind, or the cast throws ClassCastException; which
        // button was pressed is ignored.
        if (kind == 2) {
            ((UpdateDownload) target).start();
        } else {
            ((Invoke) target).resolve();
        }
    }
}
