/*
 * Resolves the waiting Invoke with no payload when the dialog is cancelled, so the caller sees a
 * plain success rather than a rejection.
 */
package unnamed;

import android.content.DialogInterface;

import app.tauri.plugin.Invoke;

/**
 * Kind 1: a dismissed dialog settles the waiting command.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final int kind;
    public final Invoke invoke;

    public DialogCancelListener(int kind, Invoke invoke) {
        this.kind = kind;
        this.invoke = invoke;
    }

    /**
     * kind is stored but not read here.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        invoke.resolve();
    }
}
