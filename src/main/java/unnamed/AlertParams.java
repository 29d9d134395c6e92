package unnamed;

import android.content.DialogInterface;

public final class AlertParams {
    public DialogInterface.OnClickListener onClickListener;
    /** True when a click on a list item closes the dialog. */
    public boolean closeOnClick;
}
