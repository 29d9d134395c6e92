package unnamed;

import android.content.DialogInterface;

public final class AlertParams {
    public DialogInterface.OnClickListener onClickListener;
    /** True for a single-choice list, which stays open on a click. */
    public boolean closeOnClick;
}
