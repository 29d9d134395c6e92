/*
 * Singleton MatchState for no match; the private constructor makes INSTANCE the only instance.
 */
package unnamed;

public final class NoMatch implements MatchState {
    public static final NoMatch INSTANCE = new NoMatch();

    private NoMatch() {}
}
