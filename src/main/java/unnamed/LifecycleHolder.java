/*
 * Marks a LifecycleOwner subtype that adds no methods of its own.
 */
package unnamed;

import androidx.lifecycle.LifecycleOwner;

public interface LifecycleHolder extends LifecycleOwner {}
