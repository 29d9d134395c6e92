package unnamed;

import android.view.View;

/**
 * Kind 1: a click on one of the dialog's buttons closes the dialog.
 */
public final class ButtonClickHandler implements View.OnClickListener {
    public final int kind;
    public final DialogController controller;

    public ButtonClickHandler(int kind, DialogController controller) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public void onClick(View view) {
        controller.host.dismiss();
    }
}
