package unnamed;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

public final class ActivityBackSupport {
    private ActivityBackSupport() {}

    /** Once the activity is created, hands its system back dispatcher to the given dispatcher. */
    public static void addObserverForBackInvoker(HostActivity activity, BackDispatcher dispatcher) {
        activity.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_CREATE) {
                dispatcher.setOnBackInvokedDispatcher(activity.getOnBackInvokedDispatcher());
            }
        });
    }
}
