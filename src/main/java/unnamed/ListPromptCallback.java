/*
 * Receives the game picker's outcome: either the chosen entry or a cancellation.
 */
package unnamed;

public interface ListPromptCallback {
    void onPicked(AppInfoEntry entry);

    void onCancelled();
}
