/*
 * A lifecycle listener whose callbacks default to doing nothing, except onResume, which each
 * implementation must supply.
 */
package unnamed;

public interface LifecycleCallbacks extends LifecycleWatcher {

    default void onCreate(LifecycleHolder owner) {}

    default void onStart(LifecycleHolder owner) {}

    public void onResume(LifecycleHolder owner);

    default void onPause(LifecycleHolder owner) {}

    default void onStop(LifecycleHolder owner) {}

    default void onDestroy(LifecycleHolder owner) {}
}
