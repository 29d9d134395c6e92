package unnamed;

/**
 * Publishes the matcher's verdict on each new value to results.
 */
public final class MatchListener {
    public final ValueMatcher matcher;
    public final ObservableValue results;

    public MatchListener(ValueMatcher matcher, ObservableValue results) {
        this.matcher = matcher;
        this.results = results;
    }
}
