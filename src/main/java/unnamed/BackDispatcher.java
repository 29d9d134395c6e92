/*
 * Receives the platform back dispatcher that an activity hands over once it is created.
 */
package unnamed;

import android.window.OnBackInvokedDispatcher;

public interface BackDispatcher {
    void setOnBackInvokedDispatcher(OnBackInvokedDispatcher invoker);
}
