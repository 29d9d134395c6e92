/*
 * A Runnable that acts on its owner according to kind. Kind 0 invalidates the owner's menu; any
 * other kind performs a back press on it. The back press tolerates two specific platform failures,
 * matched by their exception messages, and rethrows every other failure.
 */
package unnamed;

public final class DeferredFragmentAction implements Runnable {

    public final int kind;
    public final HostActivity owner;

    public DeferredFragmentAction(HostActivity activity, int action) {
        super();
        kind = action;
        owner = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                final HostActivity activity = this.owner;
                try {
                    HostActivity.performBackPress(activity);
                } catch (IllegalStateException e1) {
                    // Only these two exact messages are swallowed; an exception of the same type
                    // with any other message still propagates.
                    if (!StringEquals.equals(e1.getMessage(),
                            "Can not perform this action after onSaveInstanceState")) {
                        throw e1;
                    }
                } catch (NullPointerException e2) {
                    if (!StringEquals.equals(e2.getMessage(),
                            "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e2;
                    }
                }
                return;
            case 0:
                this.owner.invalidateMenu();
                return;
        }
    }
}
