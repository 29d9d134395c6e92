/*
 * Marks a LifecycleObserver subtype that adds no methods of its own.
 */
package unnamed;

import androidx.lifecycle.LifecycleObserver;

public interface LifecycleWatcher extends LifecycleObserver {}
