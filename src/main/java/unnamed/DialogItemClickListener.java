/*
 * Forwards a click on a dialog list item to the click listener in AlertParams, passing the
 * DialogController's host dialog and the clicked position, then dismisses the host only when
 * closeOnClick is true.
 */
package unnamed;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

public final class DialogItemClickListener implements AdapterView.OnItemClickListener {
    public final AlertParams dialogParams;
    public final DialogController dialogHolder;
    public DialogItemClickListener(AlertParams dialogParams, DialogController dialogHolder) {
        this.dialogParams = dialogParams;
        this.dialogHolder = dialogHolder;
    }
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The listener is read at click time, so one set on AlertParams after construction is
        // still used.
        DialogInterface.OnClickListener onClickListener = dialogParams.onClickListener;
        onClickListener.onClick(dialogHolder.host, position);
        if (dialogParams.closeOnClick) {
            dialogHolder.host.dismiss();
        }
    }
}
