/*
 * Accepts MatchState updates; MatchListener publishes each verdict through set.
 */
package unnamed;

public interface ObservableValue {
    void set(MatchState state);
}
