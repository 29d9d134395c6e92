package unnamed;

public interface ValueMatcher {
    boolean matches(Object value);

    int matchId();
}
